package com.facebook.preloads.platform.support.http.qe.prefs;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * Stores the HTTP2 flag and reset countdown in SharedPreferences. The countdown is kept at 0 or
 * above on both write and read.
 */
public class Http2Prefs {
  private final Provider<SharedPreferences> prefs =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectorScope);
  public static final Http2Prefs create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new Http2Prefs(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public Http2Prefs(
      InjectionContext injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  // Stores whether client can use http2
  public void setHttp2Enabled(boolean isEnabled) {
    prefs.get().edit().putBoolean("/appmanager/httpclitent/qe/can_use_http2", isEnabled).apply();
  }

  // Read if client can use http2
  public boolean isHttp2Enabled() {
    return prefs.get().getBoolean("/appmanager/httpclitent/qe/can_use_http2", false);
  }

  // Read the stored reset countdown, never below zero
  private int getResetCountdown() {
    int result = prefs.get().getInt("/appmanager/httpclitent/qe/qe_reset_countdown", 0);
    // Also covers a negative value already stored under the key.
    return Math.max(result, 0);
  }

  public boolean isCountdownActive() {
    return getResetCountdown() > 0;
  }

  // Decrement the countdown and check whether it is still active
  public boolean tickCountdown() {
    // apply() updates the in-memory SharedPreferences before returning, so the read below sees the
    // new value. Example: a stored 2 gives true, then false; at 0 it stays 0 and gives false.
    setResetCountdown(getResetCountdown() - 1);
    return isCountdownActive();
  }

  // Store the reset countdown, never below zero
  public void setResetCountdown(int count) {
    prefs.get().edit().putInt("/appmanager/httpclitent/qe/qe_reset_countdown", Math.max(count, 0)).apply();
  }
  private InjectionContext injectorScope;
}
