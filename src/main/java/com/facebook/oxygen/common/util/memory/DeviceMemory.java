/*
 * Reports the device's total RAM in gigabytes, read from the ActivityManager that the dependency
 * injector provides. getInstance builds the object while the given injector's scope is entered and
 * leaves that scope in finally, even if construction throws.
 */
package com.facebook.oxygen.common.util.memory;

import android.app.ActivityManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class DeviceMemory {
    private final Provider<ActivityManager> activityManager;
    private InjectionContext scope;

    public static final DeviceMemory getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DeviceMemory(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeviceMemory(InjectionContext injector) {
        this.activityManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_MANAGER, this.scope);
        this.scope = new InjectionContext(0, injector);
    }

    /**
     * Truncates rather than rounds: a totalMem of 3,900,000,000 bytes divided by 1073741824 (2^30)
     * gives 3, returned as 3.0f.
     */
    public float getTotalMemoryGb() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        this.activityManager.get().getMemoryInfo(memoryInfo);
        // Whole gigabytes: the division is done on longs.
        return memoryInfo.totalMem / 1073741824L;
    }
}
