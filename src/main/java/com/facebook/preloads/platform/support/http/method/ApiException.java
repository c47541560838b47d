/*
 * Carries an ApiError as an IOException whose message is the error's toString, so the body is left
 * out.
 */
package com.facebook.preloads.platform.support.http.method;

import java.io.IOException;

public class ApiException extends IOException {
    private final ApiError error;

    public ApiException(ApiError error) {
        super(error.toString());
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
