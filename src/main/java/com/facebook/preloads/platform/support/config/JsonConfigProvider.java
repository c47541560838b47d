package com.facebook.preloads.platform.support.config;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * A JSON config kept in the app's preferences under {@link #KEY}; an empty object until one is
 * stored there.
 */
public class JsonConfigProvider {
  public static final String KEY = "/preloads/config/json";

  private final Provider<SharedPreferences> prefs;

  public static final JsonConfigProvider create(InjectionContext injector, Object unused) {
    return new JsonConfigProvider(injector);
  }

  JsonConfigProvider(InjectionContext injector) {
    prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injector);
  }

  public String getJson() {
    return prefs.get().getString(KEY, "{}");
  }
}
