/*
 * Provides the device identifier as an injectable string and caches it in a static field after the
 * first read. provideDeviceId asks the application-level DeviceIdStore for its id. Both provider
 * accessors return handles bound to the DEVICE_ID key.
 */
package com.facebook.preloads.platform.common.deviceid;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;

public abstract class DeviceIdModule extends InjectionModule {
    /**
     * Volatile so the unlocked null check sees a value another thread published. Nothing in this
     * class clears it, so later resets or writes in DeviceIdStore do not change it.
     */
    private static volatile String deviceId;
    private static final Object LOCK = new Object();

    public static final class DeviceIdBindings {
        public static final int DEVICE_ID = BindingIds.BindingKeys.DEVICE_ID;
        public static final int DEVICE_ID_DEBUG_INFO = BindingIds.BindingKeys.DEVICE_ID_DEBUG_INFO;
        public static final int DEVICE_ID_WRITER = BindingIds.BindingKeys.DEVICE_ID_WRITER;
        public static final int DEVICE_ID_STORE = BindingIds.BindingKeys.DEVICE_ID_STORE;
    }

    /**
     * The lock is taken only while the cache is empty. If obtain returns null, nothing is read and
     * the cached value, possibly still null, is returned.
     */
    public static final String provideDeviceId(InjectionContext injectionContext2, Object obj) {
        if (deviceId == null) {
            synchronized (LOCK) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(deviceId, injectionContext2);
                if (scope != null) {
                    try {
                        InjectionContext rootContext = injectionContext2.getApplicationInjector();
                        deviceId = readDeviceId(DeviceIdStore.getInstance(rootContext));
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return deviceId;
    }

    static String readDeviceId(DeviceIdStore deviceIdStore) {
        return deviceIdStore.getDeviceId();
    }

    public static final javax.inject.Provider<String> getDeviceIdJavaxProvider(InjectionContext injectionContext2) {
        return InjectorRegistry.getProvider(DeviceIdBindings.DEVICE_ID, injectionContext2, null);
    }

    public static final Provider<String> getDeviceIdProvider(InjectionContext injectionContext2) {
        return InjectorRegistry.getProvider(DeviceIdBindings.DEVICE_ID, injectionContext2, null);
    }
}
