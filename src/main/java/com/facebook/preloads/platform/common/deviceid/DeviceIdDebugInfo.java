/*
 * Supplies a diagnostics dump entry labelled "deviceid" that prints the current device identifier.
 * createInstance builds it inside an injector scope. dump looks up the store through the provider
 * on each call and reads the id at that moment, so the output follows later writes or resets.
 */
package com.facebook.preloads.platform.common.deviceid;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.bindings.BindingIds;

public class DeviceIdDebugInfo implements Dumpable {
    private final Provider<DeviceIdStore> deviceIdStoreProvider;
    private InjectionContext injectionContext;

    /**
     * The scope is exited in the finally block, so it is left even when the constructor throws.
     */
    public static final DeviceIdDebugInfo createInstance(InjectionContext injectionContext2, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext2);
            return new DeviceIdDebugInfo(injectionContext2);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeviceIdDebugInfo(InjectionContext injectionContext2) {
        this.deviceIdStoreProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID_STORE, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext2);
    }

    @Override
    public void dump(IndentingPrintStream indentingPrintStream) {
        indentingPrintStream.println("deviceid: " + this.deviceIdStoreProvider.get().getDeviceId());
    }

    @Override
    public String getLabel() {
        return "deviceid";
    }
}
