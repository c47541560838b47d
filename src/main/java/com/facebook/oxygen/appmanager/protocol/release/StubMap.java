/*
 * Decodes the "stub2app_map" JSON array, whose entries are strings of the form "stub:package",
 * into a map from stub to package. Any JSONException is rethrown through sneakyThrow, so the
 * constructor declares no checked exception.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.preloads.platform.support.http.method.ApiResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An object that represents a decoded response from the stub-map method
 */
public class StubMap {
  private final Map<String, String> stubMap;

  public StubMap(ApiResult response) {
    stubMap = new HashMap<>();
    try {
      JSONArray pairs = response.getJson().getJSONArray("stub2app_map");
      if (pairs == null) {
        throw new JSONException("Missing \"stub mapping\" array.");
      } else {
        for (int i = 0; i < pairs.length(); i++) {
          // An entry is split on ':' and only the first two parts are used, so "a:b:c" maps a to
          // b. A repeated stub keeps the later entry.
          String[] elements = pairs.getString(i).split(":");
          stubMap.put(elements[0], elements[1]);
        }
      }
    } catch (JSONException jsonException) {
      // Rethrown unchanged, without being declared
      throw sneakyThrow(jsonException);
    }
  }

  /**
   * returns the stub map
   */
  public Map<String, String> getStubMap() {
    // Returns the internal HashMap itself, and ReleaseProtocolClient.getStubMap copies it into an
    // ImmutableMap.
    return stubMap;
  }

  /**
   * The cast to T is erased at runtime, so the checked exception escapes unchanged. The
   * RuntimeException return type lets callers write "throw sneakyThrow(e)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
