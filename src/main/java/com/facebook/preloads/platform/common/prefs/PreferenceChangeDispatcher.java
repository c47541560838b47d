/*
 * Routes SharedPreferences change events to the watchers interested in the changed key. One
 * process-wide dispatcher is created against the application injector, and SharedPreferencesModule
 * registers it as the listener. On the first event it indexes the injected watcher set by each
 * watched key. After that, each change is delivered to the watchers listed for that key.
 */
package com.facebook.preloads.platform.common.prefs;

import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.bindings.BindingIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferenceChangeDispatcher implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static volatile PreferenceChangeDispatcher instance;
    /**
     * Read once, when the index is built; watchers added to this set later are not indexed.
     */
    private final Set<PreferenceKeyWatcher> watchers;
    /**
     * Null until the first change event builds it.
     */
    private Map<String, Set<PreferenceKeyWatcher>> watchersByKey;
    private boolean initialized = false;
    private InjectionContext injectionContext;

    public static final PreferenceChangeDispatcher getInstance(InjectionContext injectionContext2) {
        return (PreferenceChangeDispatcher) InjectorRegistry.getInstance(SharedPreferencesModule.SharedPreferencesBindings.PREFERENCE_CHANGE_DISPATCHER, injectionContext2, null);
    }

    public static final PreferenceChangeDispatcher createInstance(InjectionContext injectionContext2, Object obj) {
        if (instance == null) {
            synchronized (PreferenceChangeDispatcher.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injectionContext2);
                if (scope != null) {
                    try {
                        InjectionContext rootContext = injectionContext2.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(rootContext);
                            instance = new PreferenceChangeDispatcher(rootContext);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return instance;
    }

    public PreferenceChangeDispatcher(InjectionContext injectionContext2) {
        this.watchers = (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.PREFERENCE_KEY_WATCHERS, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext2);
    }

    /**
     * Example: A watching "x" and "y" and B watching "x" give {x: {A, B}, y: {A}}, so a change to
     * "y" reaches only A, and a key no watcher lists does nothing. A key listed twice by one
     * watcher stores that watcher once, because the values are sets.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // Build the key-to-watchers index lazily on the first change
        if (!this.initialized) {
            this.watchersByKey = new HashMap();
            for (PreferenceKeyWatcher preferenceKeyWatcher : this.watchers) {
                for (String key : preferenceKeyWatcher.getWatchedKeys()) {
                    if (!this.watchersByKey.containsKey(key)) {
                        this.watchersByKey.put(key, new HashSet());
                    }
                    this.watchersByKey.get(key).add(preferenceKeyWatcher);
                }
            }
            this.initialized = true;
        }
        Set<PreferenceKeyWatcher> set = this.watchersByKey.get(str);
        if (set != null) {
            for (PreferenceKeyWatcher watcher : set) {
                watcher.onKeyChanged(str);
            }
        }
    }
}
