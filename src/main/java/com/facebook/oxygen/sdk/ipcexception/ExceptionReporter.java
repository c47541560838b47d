package com.facebook.oxygen.sdk.ipcexception;

/**
 * Error sink. IpcExceptionModule binds it to an ErrorLogger-backed adapter.
 */
public interface ExceptionReporter {
    /**
     * Reports an error.
     * @param tag a tag passed along with the error
     * @param error the error to report
     */
    void report(String tag, Throwable error);
}
