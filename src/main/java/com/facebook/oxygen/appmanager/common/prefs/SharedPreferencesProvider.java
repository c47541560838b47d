package com.facebook.oxygen.appmanager.common.prefs;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/** The app's shared preferences, for components that take their members from the injector. */
public class SharedPreferencesProvider {

  public static SharedPreferences get(InjectionContext injector) {
    return (SharedPreferences) InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, injector);
  }

  public static SharedPreferences getSharedPreferences(InjectionContext injector) {
    return get(injector);
  }
}
