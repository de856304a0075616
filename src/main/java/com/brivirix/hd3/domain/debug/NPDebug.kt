package com.brivirix.hd3.domain.debug

object NPDebug {
    /** For a state the code never expects; the caller throws what this returns. */
    @JvmStatic
    fun shouldNotBeHere(): RuntimeException = IllegalStateException("should not be here")
}
