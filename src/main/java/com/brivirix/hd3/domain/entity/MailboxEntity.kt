package com.brivirix.hd3.domain.entity

/**
 * eTag holds the delta link of the last sync, nextPageToken the skip token of an unfinished one.
 */
class MailboxEntity(
    val id: Long,
    val accountKey: Long,
    val type: Int,
    val displayName: String?,
    val syncLookback: Int,
    var lastSyncLookback: Int,
    var eTag: String? = null,
    var nextPageToken: String? = null
) {
    companion object {
        /**
         * The kinds AccountSyncKey.isInit numbers: 2 calendar, 3 contacts, 4 tasks, 1 for mail.
         */
        @JvmStatic
        fun getKindMailbox(type: Int): Int = when (type) {
            65, 70 -> 2
            66, 80 -> 3
            67, 71 -> 4
            else -> 1
        }
    }
}
