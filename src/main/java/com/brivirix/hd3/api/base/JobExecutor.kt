package com.brivirix.hd3.api.base

/**
 * What a job tells its runner. isRetry allows AbstractJob's one retry where isTrySyncAtException
 * also says so.
 */
interface JobExecutor {
    fun isRetry(): Boolean = true

    fun isMoreAvailable(): Boolean = false

    fun isLooping(): Boolean = false

    fun getErrorDetails(): String? = null
}
