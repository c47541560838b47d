package com.facebook.preloads.platform.support.http.method;

import okhttp3.HttpUrl;

/**
 * An error answer of the server: the HTTP code, the API error code (-1 when none) and message.
 */
public class ApiError {
    public final int httpCode;
    public final int errorCode;
    public final String message;
    public final String body;
    public final HttpUrl url;

    public ApiError(int httpCode, int errorCode, String message, String body, HttpUrl url) {
        this.httpCode = httpCode;
        this.errorCode = errorCode;
        this.message = message;
        this.body = body;
        this.url = url;
    }

    @Override
    public String toString() {
        return "ApiError{http=" + httpCode + ", code=" + errorCode + ", message=" + message
                + ", url=" + url + "}";
    }
}
