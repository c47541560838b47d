/*
 * Supplies the base URL that request paths are appended to.
 */
package com.facebook.preloads.platform.support.http.method;

import okhttp3.HttpUrl;

public interface EndpointProvider {
    HttpUrl getEndpoint();
}
