/*
 * Exception carrying an email address and an optional underlying cause.
 */
package com.brivirix.hd3.api.graph.exception

class MSGraphRequireConsentException(val email: String, throwable: Throwable? = null) : Exception(throwable)
