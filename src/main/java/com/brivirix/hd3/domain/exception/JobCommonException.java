package com.brivirix.hd3.domain.exception;

/**
 * A job's failure, with the status the job reports.
 */
public class JobCommonException extends Exception {

    public JobCommonException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatusCode() {
        return 0;
    }

    public boolean isNetworkError() {
        return false;
    }

    public boolean isCausedByReadTimeout() {
        return false;
    }
}
