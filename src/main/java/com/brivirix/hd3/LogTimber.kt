/*
 * Wraps android.util.Log. Calls on the object log under one fixed tag. tag(...) returns a Tree
 * that logs under the caller's tag, with the account id in brackets when one is given, so
 * tag("Sync", 5) logs as "Sync[5]". Every message goes through format before it reaches Log.
 */
package com.brivirix.hd3

import android.util.Log
import java.util.Locale

/**
 * Logging through android.util.Log, with printf-style arguments.
 */
object LogTimber {
    private const val TAG = "hd3"

    class Tree(private val tag: String) {
        fun v(message: String, vararg args: Any?) {
            Log.v(tag, format(message, args))
        }

        fun i(message: String, vararg args: Any?) {
            Log.i(tag, format(message, args))
        }

        fun w(message: String, vararg args: Any?) {
            Log.w(tag, format(message, args))
        }

        fun wtf(t: Throwable, message: String, vararg args: Any?) {
            Log.wtf(tag, format(message, args), t)
        }
    }

    @JvmStatic
    fun tag(tag: String): Tree = Tree(tag)

    @JvmStatic
    fun tag(tag: String, accountId: Long): Tree = Tree("$tag[$accountId]")

    @JvmStatic
    fun wtf(t: Throwable) {
        Log.wtf(TAG, t.message, t)
    }

    @JvmStatic
    fun w(message: String, vararg args: Any?) {
        Log.w(TAG, format(message, args))
    }

    @JvmStatic
    fun e(message: String, vararg args: Any?) {
        Log.e(TAG, format(message, args))
    }

    @JvmStatic
    fun i(message: String, vararg args: Any?) {
        Log.i(TAG, format(message, args))
    }

    /**
     * With no arguments the message goes out unparsed, so a literal % needs no escaping. With
     * arguments, Locale.ROOT keeps numbers from following the device locale.
     */
    private fun format(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(Locale.ROOT, message, *args)
}
