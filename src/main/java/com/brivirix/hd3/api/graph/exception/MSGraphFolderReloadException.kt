package com.brivirix.hd3.api.graph.exception

/**
 * The folder list has to be loaded again before this mailbox can sync.
 */
class MSGraphFolderReloadException(throwable: Throwable? = null) : Exception(throwable)
