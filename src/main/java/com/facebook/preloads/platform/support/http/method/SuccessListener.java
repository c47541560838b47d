/*
 * Callback that receives the request URL when handleResponse finds no error in a response.
 */
package com.facebook.preloads.platform.support.http.method;

import okhttp3.HttpUrl;

public interface SuccessListener {
    void onSuccess(HttpUrl url);
}
