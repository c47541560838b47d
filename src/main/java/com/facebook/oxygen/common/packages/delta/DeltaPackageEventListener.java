package com.facebook.oxygen.common.packages.delta;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;

/**
 * Turns every fused package event into a queued job for DeltaPackageWorker, so listeners are
 * called when that job runs rather than inside these callbacks.
 */
public class DeltaPackageEventListener implements FusedPackageListener {
    private final Provider<DeltaPackageWorker> worker;
    private InjectionContext injectionContext;

    public static final DeltaPackageEventListener create(InjectorLike injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DeltaPackageEventListener(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeltaPackageEventListener(InjectorLike injector) {
        this.worker = InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageWorker, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void onPackageInstalled(String packageName) {
        dispatchEvent(packageName, "installed");
    }

    @Override
    public void onPackageUpdated(String packageName) {
        dispatchEvent(packageName, "updated");
    }

    @Override
    public void onPackageDeleted(String packageName) {
        dispatchEvent(packageName, "deleted");
    }

    @Override
    public void onPackageChanged(String packageName) {
        dispatchEvent(packageName, "changed");
    }

    void dispatchEvent(String packageName, String eventType) {
        // Android 8.0+ reads the changes from the OS; older versions get the package name directly.
        if (Build.VERSION.SDK_INT >= 26) {
            // The name only travels inside the reason string, e.g. an update of package p gives
            // "updated:p". The tracker then reads the actual changes from the OS.
            this.worker.get().requestDeltaCheck(eventType + ":" + packageName);
        } else {
            this.worker.get().requestPackageEvent(packageName);
        }
    }
}
