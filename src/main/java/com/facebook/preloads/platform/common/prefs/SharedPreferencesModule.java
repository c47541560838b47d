/*
 * Provides the app's default SharedPreferences as a process-wide cached value with the change
 * dispatcher attached. provideSharedPreferences builds it once from the application context and
 * the application-level PreferenceChangeDispatcher. As a result, preference changes are passed to
 * the dispatcher and on to its watchers.
 */
package com.facebook.preloads.platform.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.bindings.BindingIds;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class SharedPreferencesModule extends InjectionModule {
    /**
     * Read without the lock on the fast path and set only while LOCK is held; volatile makes the
     * published value visible.
     */
    private static volatile SharedPreferences sharedPreferences;
    private static final Object LOCK = new Object();

    public static final class SharedPreferencesBindings {
        public static final int SHARED_PREFERENCES = BindingIds.BindingKeys.SHARED_PREFERENCES;
        public static final int PREFERENCE_KEY_WATCHERS = BindingIds.BindingKeys.PREFERENCE_KEY_WATCHERS;
        public static final int PREFERENCE_CHANGE_DISPATCHER = BindingIds.BindingKeys.PREFERENCE_CHANGE_DISPATCHER;
    }

    /**
     * The lock is taken only while the cache is empty. If obtain returns null, nothing is created
     * and the current value, possibly null, is returned.
     */
    public static final SharedPreferences provideSharedPreferences(InjectionContext injectionContext2, Object obj) {
        if (sharedPreferences == null) {
            synchronized (LOCK) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(sharedPreferences, injectionContext2);
                if (scope != null) {
                    try {
                        InjectionContext rootContext = injectionContext2.getApplicationInjector();
                        sharedPreferences = createSharedPreferences(ContextProviders.getContextFromScope(rootContext), PreferenceChangeDispatcher.getInstance(rootContext));
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return sharedPreferences;
    }

    /**
     * The listener is registered before the preferences are handed out, so no change made through
     * the returned object escapes the dispatcher.
     */
    static SharedPreferences createSharedPreferences(Context context, PreferenceChangeDispatcher preferenceChangeDispatcher) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeDispatcher);
        return defaultSharedPreferences;
    }
}
