package com.brivirix.hd3.domain.http

// The app's request and alarm types, with only the members this library calls.

interface NxCommonRequest {
    fun abort()
    fun isStop(): Boolean
}

interface NxConnectionResponseBase

interface CommandAlarm {
    fun setAlarm(id: Long, request: NxCommonRequest?, timeout: Long)
    fun clearAlarm(request: NxCommonRequest?)
    fun isUrgencyStop(): Boolean
}
