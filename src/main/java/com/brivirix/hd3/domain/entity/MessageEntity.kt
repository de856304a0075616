package com.brivirix.hd3.domain.entity

/**
 * metaGraphKey points at the message's GraphMeta row; 0 or less means it has none.
 */
class MessageEntity(
    val id: Long,
    val metaGraphKey: Long,
    val fromAddress: String?,
    val displayName: String?
)
