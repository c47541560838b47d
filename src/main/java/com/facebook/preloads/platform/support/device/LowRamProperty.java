/*
 * Reports whether the device declares the low-RAM system feature, as a device property under a
 * fixed tag. The package manager is held as a provider and resolved on each getValue call, not at
 * construction.
 */
package com.facebook.preloads.platform.support.device;

import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.properties.DeviceProperty;

public class LowRamProperty implements DeviceProperty {
    private final Provider<PackageManager> packageManager;

    private InjectionContext injector;

    /**
     * Construction runs inside the given injection scope, which the finally block exits even if
     * the constructor throws.
     */
    public static final LowRamProperty create(InjectionContext context, Object obj) {
        try {
            InjectorRegistry.enterScope(context);
            return new LowRamProperty(context);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public LowRamProperty(InjectionContext context) {
        this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector);
        this.injector = new InjectionContext(0, context);
    }

    @Override
    public String getValue() {
        // Yields the string "1" when the feature is present and "0" otherwise.
        return String.valueOf(this.packageManager.get().hasSystemFeature("android.hardware.ram.low") ? 1 : 0);
    }

    @Override
    public String getTag() {
        return "FBLR";
    }
}
