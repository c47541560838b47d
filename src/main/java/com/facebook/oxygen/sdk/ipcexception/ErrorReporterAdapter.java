package com.facebook.oxygen.sdk.ipcexception;

import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/**
 * Adapts an ErrorLogger to ExceptionReporter. Every report goes to logError with the same tag and
 * error.
 */
class ErrorReporterAdapter implements ExceptionReporter {

    final ErrorLogger delegate;

    ErrorReporterAdapter(final ErrorLogger delagate){
        this.delegate = delagate;
    }
    /**
     * Reports an error through the wrapped logger.
     *
     * @param tag a tag passed along with the error
     * @param error the error to report
     */
    @Override
    public void report(String tag, Throwable error) {
        delegate.logError(tag, error);
    }

}
