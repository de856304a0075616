package com.brivirix.hd3.domain.oauth

/** What a token refresh asks for. */
sealed class TokenData {
    data class Graph(val scopes: List<String>) : TokenData()
}
