package com.facebook.preloads.platform.support.http.method;

/**
 * One server call: turns its params into a request and the parsed response into a result.
 */
public interface ApiMethod<PARAMS, RESULT> {
    ApiRequest buildRequest(PARAMS params);

    RESULT parseResponse(PARAMS params, ApiResult result);
}
