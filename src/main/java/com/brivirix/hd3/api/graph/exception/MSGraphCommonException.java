/*
 * Wraps a failure from a Graph call in a job exception that carries a numeric status code and, for
 * Graph service errors, the service's own error message. The constructors get the status from
 * handleException(String, Exception), which keeps only three HTTP codes and maps everything else
 * to one fallback value. A second static helper classifies any exception by keywords in its
 * message. Network and read-timeout checks always answer false.
 */
package com.brivirix.hd3.api.graph.exception;

import android.content.Context;

import com.microsoft.graph.http.GraphServiceException;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.io.IOException;

public class MSGraphCommonException extends JobCommonException {

    private String mErrorMessage;
    private int mStatusCode = 0;

    public MSGraphCommonException(String capability, int statusCode) {
        // The capability text becomes the message of an IOException cause, and the status is taken
        // as given. mErrorMessage stays null here.
        super("MSGraphCommonException", new IOException(capability));
        mStatusCode = statusCode;
    }

    public MSGraphCommonException(String capability, Exception e) {
        super("MSGraphCommonException", e);
        // Example: a GraphServiceException with response 403 gives status 403, while 404 gives
        // 65632.
        mStatusCode = handleException(capability, e);
        if (e instanceof GraphServiceException) {
            GraphServiceException gse = (GraphServiceException) e;
            mErrorMessage = gse.getServiceError().message;
        }
    }

    public MSGraphCommonException(Context context, String capability, Exception e) {
        super("MSGraphCommonException", e);
        mStatusCode = handleException(capability, e);
        if (e instanceof GraphServiceException) {
            GraphServiceException gse = (GraphServiceException) e;
            mErrorMessage = gse.getServiceError().message;
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isCausedByReadTimeout() {
        return false;
    }

    /**
     * Only a GraphServiceException with response 401, 403 or 507 keeps its code. Any other code,
     * any other exception type, or a null e returns 65632.
     */
    public static int handleException(String capability, Exception e) {
        if (e instanceof GraphServiceException) {
            GraphServiceException gse = (GraphServiceException) e;
            if (gse.getResponseCode() == 401) {
                return 401;
            } else if (gse.getResponseCode() == 403) {
                return 403;
            } else if (gse.getResponseCode() == 507) {
                return 507;
            }
        }

        return 65632;
    }

    /**
     * A null exception or message is read as an empty string, so the result is 65632. The folder
     * check runs first, so "Access denied: folder not found" yields 131093.
     */
    public static int handleException(final Exception e) {
        int code = 65632;
        String lastErrorString = "";

        if ((e != null) && (e.getMessage() != null)) {
            lastErrorString = e.getMessage();
        }

        // Lower-casing makes the keyword match case-insensitive, so "Folder Not Found" matches.
        lastErrorString = lastErrorString.toLowerCase();

        if (lastErrorString.contains("folder") && lastErrorString.contains("not") && lastErrorString.contains("found")) {
            // folder not found
            code = 131093;
        } else if (lastErrorString.contains("access") && lastErrorString.contains("denied")) {
            // access denied
            code = 65561;
        }

        return code;
    }
}
