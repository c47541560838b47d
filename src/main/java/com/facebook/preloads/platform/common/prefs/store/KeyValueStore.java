package com.facebook.preloads.platform.common.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;

/**
 * Values kept apart from the app's default preferences, in their own preferences file.
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    public static final KeyValueStore createInstance(InjectionContext injector, Object obj) {
        return new KeyValueStore(ContextProviders.getApplicationContext(injector)
                .getSharedPreferences("key_value_store", Context.MODE_PRIVATE));
    }

    public KeyValueStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Null when the key was never written. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
