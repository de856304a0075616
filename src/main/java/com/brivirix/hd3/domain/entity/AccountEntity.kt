package com.brivirix.hd3.domain.entity

/**
 * hostAuthRecv caches the host auth loaded through hostAuthKeyRecv.
 */
class AccountEntity(
    val id: Long,
    val emailAddress: String?,
    val hostAuthKeyRecv: Long,
    val syncLookback: Int,
    val calendarInterval: Int,
    var hostAuthRecv: HostAuthEntity? = null
)
