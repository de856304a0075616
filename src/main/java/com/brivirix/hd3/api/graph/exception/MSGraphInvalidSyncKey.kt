/*
 * Exception carrying only an optional cause, with no message or fields.
 */
package com.brivirix.hd3.api.graph.exception

class MSGraphInvalidSyncKey(throwable: Throwable? = null) : Exception(throwable)
