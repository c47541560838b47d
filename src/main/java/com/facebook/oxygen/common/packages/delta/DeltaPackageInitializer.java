/*
 * Queues one delta package check with the reason "init" when run on API 26 or later, and does
 * nothing on older releases. The check itself runs later, when DeltaPackageWorker handles the
 * enqueued intent.
 */
package com.facebook.oxygen.common.packages.delta;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

/**
 * Initializer for delta package tracking.
 */
public class DeltaPackageInitializer implements LowPriorityInitializer {
    private final Provider<DeltaPackageWorker> mDeltaPackageWorker;
    private InjectionContext mInjectionContext;

    /**
     * Scope is entered only for construction and exited in finally even if the constructor throws.
     */
    public static final DeltaPackageInitializer create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new DeltaPackageInitializer(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public DeltaPackageInitializer(InjectionContext injector) {
        mDeltaPackageWorker =
                InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageWorker, mInjectionContext);
        mInjectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void run() {
        // PackageManager.getChangedPackages exists only from API 26, so no startup check is queued
        // on older releases.
        if (Build.VERSION.SDK_INT >= 26) {
            mDeltaPackageWorker.get().requestDeltaCheck("init");
        }
    }
}
