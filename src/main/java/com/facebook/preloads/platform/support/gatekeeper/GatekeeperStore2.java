/*
 * Keeps feature-flag state in shared preferences under two key families: server results as
 * booleans under the "/gk/" prefix and local overrides as ints under "/gk-override/". Reads
 * resolve an override first, then the server value, and isEnabled finally falls back to the
 * registry default. setOverride, clearOverride and a server sync compare each name's resolved
 * state before and after writing and notify the registered listeners with the names that changed;
 * clearOverrides reports names whose state differed from the default. A single shared store is
 * built lazily by createInstance and fetched by getInstance through the FEATURE_FLAGS binding.
 */
package com.facebook.preloads.platform.support.gatekeeper;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.common.time.Clock;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatekeeperStore2 implements FeatureFlags {
    /**
     * Volatile so the unlocked null check in createInstance sees a fully published instance.
     */
    private static volatile GatekeeperStore2 instance;

    private final Provider<GatekeeperRegistry> gatekeepers;
    private final Provider<SharedPreferences> preferences;
    private final Provider<GatekeeperListeners> listeners;
    private final Provider<ApiMethodCaller> fetcher;
    private final Provider<GatekeeperSyncContext> fetchContext;
    private final Provider<RestrictedModeController> restrictedModeChecker;
    private final Provider<Clock> clock;
    private final Provider<ErrorLogger> errorReporter;

    private InjectionContext injector;

    public static final GatekeeperStore2 getInstance(InjectionContext context) {
        return (GatekeeperStore2) InjectorRegistry.getInstance(BindingIds.BindingKeys.FEATURE_FLAGS, context, null);
    }

    public static final GatekeeperStore2 createInstance(InjectionContext context, Object obj) {
        // The outer check avoids taking the class lock once an instance exists.
        if (instance == null) {
            synchronized (GatekeeperStore2.class) {
                PooledInjectionContext injectionContext = PooledInjectionContext.obtain(instance, context);
                if (injectionContext != null) {
                    try {
                        // The store is built against the application-level injector rather than
                        // the caller's context.
                        InjectionContext singletonInjector = context.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(singletonInjector);
                            instance = new GatekeeperStore2(singletonInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        // The pooled context is released even if construction throws.
                        injectionContext.release();
                    }
                }
            }
        }
        return instance;
    }

    public GatekeeperStore2(InjectionContext context) {
        this.gatekeepers = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPER_REGISTRY, injector);
        this.preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPER_PREFERENCES, injector);
        this.listeners = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPER_LISTENERS, injector);
        this.fetcher = InjectorRegistry.getProvider(BindingIds.BindingKeys.apiMethodCallerId, injector);
        this.fetchContext = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPER_SYNC_CONTEXT, injector);
        this.restrictedModeChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injector);
        this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injector);
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injector);
        this.injector = new InjectionContext(0, context);
    }

    @Override
    public void addListener(GatekeeperStore listener) {
        this.listeners.get().add(listener);
    }

    @Override
    public void removeListener(GatekeeperStore listener) {
        this.listeners.get().remove(listener);
    }

    @Override
    public boolean isEnabled(String name) {
        TriState override = getOverrideState(name);
        FlagConfig flag = this.gatekeepers.get().get(name);
        // A name missing from the registry logs a warning and uses false as its default.
        if (flag == null) {
            this.errorReporter.get().logWarning("OxpGatekeeperStore_UNREGISTERED_GK", name);
            return override.asBoolean(false);
        }
        // For example, an override stored as -1 resolves to NO and returns false whatever the
        // default; an UNSET state falls back to the registry default passed in.
        return override.asBoolean(flag.defaultValue);
    }

    // A local override wins over the value last fetched from the server.
    @Override
    public TriState getOverrideState(String name) {
        // Reading through getAll lets a value of the wrong type be ignored instead of throwing, as
        // getInt would.
        Object value = this.preferences.get().getAll().get(overrideKey(name));
        if (value != null && (value instanceof Integer)) {
            int state = ((Integer) value).intValue();
            if (state < 0) {
                return TriState.NO;
            }
            if (state > 0) {
                return TriState.YES;
            }
            // A stored 0 returns UNSET without consulting the server, so only a missing override
            // key reaches getServerState below.
            if (state == 0) {
                return TriState.UNSET;
            }
        }
        return getServerState(name);
    }

    @Override
    public TriState getServerState(String name) {
        Object value = this.preferences.get().getAll().get(serverKey(name));
        // A missing or non-boolean entry reads as UNSET; after a sync stored true under "/gk/foo",
        // this returns YES for "foo".
        if (value == null || !(value instanceof Boolean)) {
            return TriState.UNSET;
        }
        return TriState.valueOf((Boolean) value);
    }

    @Override
    public void setOverride(String name, TriState state) {
        // Capturing the resolved state first means listeners hear only real changes, e.g. setting
        // YES while the server already says YES notifies nobody.
        TriState oldState = getOverrideState(name);
        // Overrides are stored as 1 (yes), -1 (no) or 0 (unset).
        int intValue = 1;
        switch (state) {
            case YES:
                break;
            case NO:
                intValue = -1;
                break;
            // Any other state, including UNSET, is stored as 0, which reads back as UNSET and
            // hides the server value.
            default:
                intValue = 0;
                break;
        }
        // apply() updates the in-memory map at once, so the re-read below already sees the new
        // value.
        this.preferences.get().edit().putInt(overrideKey(name), intValue).apply();
        if (oldState != getOverrideState(name)) {
            this.listeners.get().notifyChanged(ImmutableSet.of(name));
        }
    }

    @Override
    public boolean hasOverride(String name) {
        // True even for a stored 0, since only the key's presence is checked.
        return this.preferences.get().getAll().containsKey(overrideKey(name));
    }

    @Override
    public void clearOverride(String name) {
        TriState oldState = getOverrideState(name);
        // Removing the key lets the resolved state fall back to the server value again.
        this.preferences.get().edit().remove(overrideKey(name)).apply();
        if (oldState != getOverrideState(name)) {
            this.listeners.get().notifyChanged(ImmutableSet.of(name));
        }
    }

    @Override
    public void syncFromServer() {
        // In restricted mode no request is made; the event is reported and stored values stay
        // unchanged.
        if (this.restrictedModeChecker.get().isRestricted()) {
            this.restrictedModeChecker.get().reportRestrictedEvent("gatekeeper", "sync");
        } else {
            // Every registered name is requested, and the same names seed the change check in
            // applySyncResults.
            List<String> listOfAllRegisteredGks = new ArrayList<>(this.gatekeepers.get().keySet());
            applySyncResults(new HashSet<>(listOfAllRegisteredGks), this.fetcher.get().execute(this.fetchContext.get(), listOfAllRegisteredGks));
        }
    }

    private void applySyncResults(Set<String> allKnownKeys, Map<String, Boolean> searchResults) {
        Set<String> changedState = new HashSet<>();
        // Holding this object's lock across snapshot, write and re-read keeps two applySyncResults
        // calls from interleaving; listeners are notified after the lock is released.
        synchronized (this) {
            Map<String, TriState> previousStates = new HashMap<>();
            for (String key : allKnownKeys) {
                // Names with any override key keep their override state, so only names without one
                // can change here.
                previousStates.put(key, getOverrideState(key));
            }
            SharedPreferences.Editor editor = this.preferences.get().edit();
            for (Map.Entry<String, Boolean> entry : searchResults.entrySet()) {
                // Results for names outside the registry are still stored but never reported as
                // changed.
                editor.putBoolean(serverKey((String) entry.getKey()), ((Boolean) entry.getValue()).booleanValue());
            }
            // The timestamp is written on every sync, even one with no results, which is what
            // hasSynced relies on.
            editor.putLong("server_sync_timestamp", this.clock.get().now());
            editor.apply();
            for (String key2 : allKnownKeys) {
                // Reference comparison is enough because TriState values are enum constants.
                if (previousStates.get(key2) != getOverrideState(key2)) {
                    changedState.add(key2);
                }
            }
        }
        if (!changedState.isEmpty()) {
            this.listeners.get().notifyChanged(changedState);
        }
    }

    @Override
    public void clearOverrides() {
        List<String> allGks = new ArrayList<>(this.gatekeepers.get().keySet());
        Set<String> changedGks = new HashSet<>();
        for (String gk : allGks) {
            TriState state = getOverrideState(gk);
            // After clear() every name resolves to its registry default, so a name is reported
            // only when its resolved state, from an override or a server value, was set and
            // differed from that default.
            if (state.isSet() && state.asBoolean() != this.gatekeepers.get().get(gk).defaultValue) {
                changedGks.add(gk);
            }
        }
        // clear() also wipes server values and the sync timestamp, so hasSynced reads false
        // afterwards; commit() writes synchronously, unlike the apply() calls elsewhere.
        this.preferences.get().edit().clear().commit();
        if (!changedGks.isEmpty()) {
            this.listeners.get().notifyChanged(changedGks);
        }
    }

    @Override
    public long getLastSyncTimestamp() {
        // Returns 0 when no sync timestamp is stored.
        return this.preferences.get().getLong("server_sync_timestamp", 0);
    }

    @Override
    public boolean hasSynced() {
        return getLastSyncTimestamp() != 0;
    }

    String serverKey(String name) {
        // Server values and overrides use separate prefixes, e.g. "/gk/foo" and
        // "/gk-override/foo", so both can be stored for one name.
        return "/gk/" + name;
    }

    String overrideKey(String name) {
        return "/gk-override/" + name;
    }
}
