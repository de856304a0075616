/*
 * Exception with optional cause, message and a nullable, mutable statusCode; @JvmOverloads adds
 * Java constructors.
 */
package com.brivirix.hd3.api.graph.exception

class MSGraphResponseException @JvmOverloads constructor(
    val e: Throwable? = null,
    message: String? = null,
    var statusCode: Int? = null
) : Exception(message, e) {
    companion object {
        const val serialVersionUID = -1L
    }
}
