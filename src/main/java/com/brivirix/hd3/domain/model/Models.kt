package com.brivirix.hd3.domain.model

enum class BatchType { Insert, Update, Delete }

enum class FocusedInbox { Focused, Other }

enum class FocusedInboxMoveOption { ThisMessage, ThisMessageAndFuture }

interface ChangeType

interface NxFolderPermission

data class MoreAvailable(val moreAvailable: Boolean)

/** One synced inbox message: id is the local row, or -1 for a new one. */
data class GraphMeta(
    val id: Long,
    val accountKey: Long,
    val mailboxKey: Long,
    val graphId: String,
    val focused: Boolean,
    val internetMessageId: String?
)

/** startTime and endTime are epoch milliseconds. */
data class OnlineMeetingArg(val meetingId: String, val startTime: Long, val endTime: Long, val subject: String?)

data class OnlineMeetingResult(val accountId: Long, val meetingId: String, val joinWebUrl: String?, val joinContent: String)
