package com.brivirix.hd3.api.base.protocol.command

/** Passed to every job; GraphOperation implements it. */
interface CommandNotifier
