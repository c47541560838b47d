/*
 * Checks a config for an exact, case-sensitive package name in its "packages" array.
 */
package com.facebook.preloads.platform.common.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

/** Whether a JSON config lists a package: {"packages": ["com.example.app", ...]}. */
public final class JsonPackageMatcher {
  private JsonPackageMatcher() {}

  public static boolean matches(JSONObject config, String packageName) {
    JSONArray packages = config.optJSONArray("packages");
    // A missing or non-array "packages" gives null, so the loop never runs and the result is
    // false.
    for (int i = 0; packages != null && i < packages.length(); i++) {
      if (packageName.equals(packages.optString(i))) {
        return true;
      }
    }
    return false;
  }
}
