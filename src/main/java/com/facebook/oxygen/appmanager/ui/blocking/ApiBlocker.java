/*
 * Each call to isBlocked reads the stored JSON array afresh through the preferences provider. It
 * takes the caller package from the request arguments and scans the array for an exact match.
 */
package com.facebook.oxygen.appmanager.ui.blocking;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Refuses API requests from blocked callers. The blocked caller packages are a JSON array kept in
 * the app's preferences; a request names its caller under "caller_package".
 */
public class ApiBlocker {
  static final String BLOCKED_CALLERS_KEY = "/api_blocker/blocked_callers";
  static final String CALLER_PACKAGE = "caller_package";

  /**
   * A provider rather than the preferences object itself, so the preferences are fetched at each
   * check.
   */
  private final Provider<SharedPreferences> preferences;

  public static final ApiBlocker create(InjectionContext injector, Object unused) {
    return new ApiBlocker(
        InjectorRegistry.<SharedPreferences>getProvider(
            BindingIds.BindingKeys.SHARED_PREFERENCES, injector));
  }

  public ApiBlocker(Provider<SharedPreferences> preferences) {
    this.preferences = preferences;
  }

  public boolean isBlocked(Bundle args) throws JSONException {
    // An absent key parses as an empty array, so nothing is blocked until a list is stored; stored
    // text that is not a JSON array throws JSONException to the caller.
    JSONArray blocked = new JSONArray(preferences.get().getString(BLOCKED_CALLERS_KEY, "[]"));
    // Null arguments or a missing caller_package give a null caller, which equals() never matches,
    // so such requests are never blocked.
    String caller = args == null ? null : args.getString(CALLER_PACKAGE);
    for (int i = 0; i < blocked.length(); i++) {
      // The match is exact and case-sensitive; the first equal entry ends the scan.
      if (blocked.getString(i).equals(caller)) {
        return true;
      }
    }
    return false;
  }
}
