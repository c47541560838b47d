package com.facebook.oxygen.common.apklite;

/** Thrown when some error occurs while parsing an apk. */
public class ApkLiteParseException extends Exception {
    /**
     * Thrown on a null parse result, missing package name or unreadable archive.
     */
    public ApkLiteParseException(String message) {
        super(message);
    }

    public ApkLiteParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
