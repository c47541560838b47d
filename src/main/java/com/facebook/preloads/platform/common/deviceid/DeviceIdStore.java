/*
 * Keeps one process-wide device identifier, built against the application injector and backed by
 * SharedPreferences. getDeviceId resolves it from the in-memory field, then the "/device_id"
 * preference, then the "/shared/device_id" key-value entry, then a new random UUID, and writes the
 * last two cases back to the preference. setDeviceId and resetDeviceId update both the preference
 * and the field, taking the instance monitor only for the field.
 */
package com.facebook.preloads.platform.common.deviceid;

import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.prefs.store.KeyValueStore;
import com.facebook.bindings.BindingIds;

import java.util.Locale;
import java.util.UUID;

public class DeviceIdStore {
    private static volatile DeviceIdStore instance;
    private final Provider<KeyValueStore> keyValueStoreProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    private String deviceId;
    private InjectionContext injectionContext;

    public static final DeviceIdStore getInstance(InjectionContext injectionContext2) {
        return (DeviceIdStore) InjectorRegistry.getInstance(DeviceIdModule.DeviceIdBindings.DEVICE_ID_STORE, injectionContext2, null);
    }

    /**
     * Double-checked under the class lock so only one thread constructs the store. If obtain
     * returns null, nothing is built and the current instance, possibly null, is returned.
     */
    public static final DeviceIdStore createInstance(InjectionContext injectionContext2, Object obj) {
        if (instance == null) {
            synchronized (DeviceIdStore.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injectionContext2);
                if (scope != null) {
                    try {
                        InjectionContext rootContext = injectionContext2.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(rootContext);
                            instance = new DeviceIdStore(rootContext);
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

    public DeviceIdStore(InjectionContext injectionContext2) {
        this.keyValueStoreProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.KEY_VALUE_STORE, this.injectionContext);
        this.sharedPreferencesProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext2);
    }

    public String getDeviceId() {
        String id;
        synchronized (this) {
            if (this.deviceId != null) {
                return this.deviceId;
            }
            // A preference hit is cached and returned with no write-back.
            this.deviceId = this.sharedPreferencesProvider.get().getString("/device_id", null);
            if (this.deviceId != null) {
                return this.deviceId;
            }
            this.deviceId = this.keyValueStoreProvider.get().getString("/shared/device_id");
            if (this.deviceId == null) {
                this.deviceId = UUID.randomUUID().toString();
            }
            id = this.deviceId;
        }
        // The write-back runs outside the monitor, so other callers of getDeviceId are not held
        // while commit writes to disk.
        this.sharedPreferencesProvider.get().edit().putString("/device_id", id).commit();
        return id;
    }

    public void resetDeviceId() {
        // The preference is removed before the field is cleared, so the next getDeviceId reads the
        // shared entry or makes a new UUID.
        this.sharedPreferencesProvider.get().edit().remove("/device_id").commit();
        synchronized (this) {
            this.deviceId = null;
        }
    }

    void setDeviceId(String str) {
        // Lower-cased with Locale.US so the result does not vary with the device locale; for
        // example "ABC-1" becomes "abc-1". A null argument throws here.
        String lowerCased = str.toLowerCase(Locale.US);
        this.sharedPreferencesProvider.get().edit().putString("/device_id", lowerCased).commit();
        synchronized (this) {
            this.deviceId = lowerCased;
        }
    }
}
