/*
 * Turns per-package install, update, delete and change callbacks into work for DeltaPackageWorker,
 * which is fetched from its provider on each event. Each callback passes a fixed event word to
 * dispatchEvent, which picks the request by OS level. On API 26 and up it asks for a full delta
 * check tagged with the event. Below that it queues the single package name.
 */
package com.facebook.oxygen.common.packages.delta;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;

public class DeltaPackageEventListener implements FusedPackageListener {
    private final Provider<DeltaPackageWorker> worker;
    private InjectionContext injectionContext;

    /**
     * Enters the injector's scope only while the listener is constructed; the finally block exits
     * it even if the constructor throws.
     */
    public static final DeltaPackageEventListener create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DeltaPackageEventListener(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeltaPackageEventListener(InjectionContext injector) {
        this.worker = InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageWorker, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void onPackageInstalled2(String packageName) {
        dispatchEvent(packageName, "installed");
    }

    @Override
    public void onPackageUpdated2(String packageName) {
        dispatchEvent(packageName, "updated");
    }

    @Override
    public void onPackageDeleted2(String packageName) {
        dispatchEvent(packageName, "deleted");
    }

    @Override
    public void onPackageChanged2(String packageName) {
        dispatchEvent(packageName, "changed");
    }

    void dispatchEvent(String packageName, String eventType) {
        // Android 8.0+ reads the changes from the OS; older versions get the package name directly.
        if (Build.VERSION.SDK_INT >= 26) {
            // The reason string joins event and package: "updated" and "com.example.app" give
            // "updated:com.example.app". The changed names themselves are read from PackageManager
            // when the check runs.
            this.worker.get().requestDeltaCheck(eventType + ":" + packageName);
        } else {
            this.worker.get().requestPackageEvent(packageName);
        }
    }
}
