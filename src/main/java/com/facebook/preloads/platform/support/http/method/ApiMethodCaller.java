package com.facebook.preloads.platform.support.http.method;

/**
 * Runs an {@link ApiMethod} against the server and returns its parsed result.
 */
public interface ApiMethodCaller {
    <PARAMS, RESULT> RESULT execute(ApiMethod<PARAMS, RESULT> apiMethod, PARAMS params);
}
