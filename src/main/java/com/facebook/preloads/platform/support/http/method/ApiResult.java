/*
 * Wraps the parsed JSON response that ApiMethodCallerImpl passes to an ApiMethod for decoding.
 */
package com.facebook.preloads.platform.support.http.method;

import org.json.JSONObject;

public class ApiResult {
    private final JSONObject json;

    public ApiResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return this.json;
    }
}
