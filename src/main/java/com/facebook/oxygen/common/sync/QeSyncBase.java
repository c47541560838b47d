package com.facebook.oxygen.common.sync;

import android.content.Context;

import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.ApiResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches one sessionless experiment from the server: its key goes out as the query, and the
 * answer's "configs" object comes back as a map from experiment key to value. A sync whose
 * shouldRun() says no keeps nothing of the answer.
 */
public abstract class QeSyncBase implements ApiMethod<Void, Map<String, Object>> {
  private final Context context;

  protected QeSyncBase(Context context) {
    this.context = context;
  }

  /** The experiment this sync fetches. */
  protected abstract String getKey();

  /** Whether the fetched values may be taken now. */
  protected abstract boolean shouldRun();

  @Override
  public ApiRequest buildRequest(Void unused) {
    return new ApiRequest.Builder()
        .setPath("mobile_sessionless_qe")
        .addParam("query", getKey())
        .addParam("package_name", context.getPackageName())
        .setRequiresAuth(true)
        .build();
  }

  @Override
  public Map<String, Object> parseResponse(Void unused, ApiResult result) {
    // e.g. { "configs" : { "sessionless__...": "test_group" } }
    Map<String, Object> values = new HashMap<>();
    JSONObject configs = result.getJson().optJSONObject("configs");
    if (configs == null || !shouldRun()) {
      return values;
    }
    for (Iterator<String> it = configs.keys(); it.hasNext(); ) {
      String key = it.next();
      values.put(key, configs.opt(key));
    }
    return values;
  }
}
