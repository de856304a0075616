/*
 * Abstract worker with one sync() method that returns an int and may throw IOException or
 * MSGraphResponseException.
 */
package com.brivirix.hd3.api.graph.worker;

import com.brivirix.hd3.api.graph.exception.MSGraphResponseException;

import java.io.IOException;

public abstract class UpSyncWorker {

    public abstract int sync() throws IOException, MSGraphResponseException;
}
