package com.brivirix.hd3.domain.oauth

class GraphToken(val accessToken: SecureString)

/** A secret that is only turned into a plain String when it is sent. */
class SecureString(private val value: String) : CharSequence by value {
    fun toInsecureString(): String = value
}
