/*
 * Callback that is handed an ApiError to react to.
 */
package com.facebook.preloads.platform.support.http.method;

public interface ErrorListener {
    void onError(ApiError error);
}
