package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.oauth.GraphToken

/**
 * extra1 holds the sign-in name and extra2 the token kept before a Graph token was issued.
 */
class HostAuthEntity(
    val id: Long,
    val extra1: String?,
    val extra2: String?,
    var graphToken: GraphToken? = null
)
