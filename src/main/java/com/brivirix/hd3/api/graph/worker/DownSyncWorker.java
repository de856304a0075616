/*
 * Abstract base for a worker that subclasses complete by implementing a single sync() method that
 * returns an int.
 */
package com.brivirix.hd3.api.graph.worker;

import com.brivirix.hd3.api.graph.exception.MSGraphFolderReloadException;
import com.brivirix.hd3.api.graph.exception.MSGraphInvalidSyncKey;
import com.brivirix.hd3.api.graph.exception.MSGraphResponseException;
import com.brivirix.hd3.domain.exception.SyncRangeChangeException;

import java.io.IOException;

public abstract class DownSyncWorker {

    /**
     * Callers must handle five checked exceptions, among them folder reload, invalid sync key and
     * sync range change, as well as IOException.
     */
    public abstract int sync() throws
            IOException,
            MSGraphResponseException,
            MSGraphFolderReloadException,
            MSGraphInvalidSyncKey,
            SyncRangeChangeException;
}
