/*
 * Lets callers outside the package replace the stored device identifier. setDeviceId forwards to
 * the package-private DeviceIdStore.setDeviceId, which lower-cases the value, saves it to
 * preferences and updates the cached id.
 */
package com.facebook.preloads.platform.common.deviceid;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;

public class DeviceIdWriter {
    private final Provider<DeviceIdStore> deviceIdStoreProvider;
    private InjectionContext injectionContext;

    /**
     * Builds the writer inside the given injector scope, exiting the scope in finally even if
     * construction fails.
     */
    public static final DeviceIdWriter createInstance(InjectionContext injectionContext2, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext2);
            return new DeviceIdWriter(injectionContext2);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    DeviceIdWriter(InjectionContext injectionContext2) {
        this.deviceIdStoreProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID_STORE, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext2);
    }

    public void setDeviceId(String str) {
        this.deviceIdStoreProvider.get().setDeviceId(str);
    }
}
