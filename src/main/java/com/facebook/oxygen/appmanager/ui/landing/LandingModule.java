/*
 * Supplies the landing screen's DirectInstaller as a process-wide instance created on first use,
 * and holds the integer binding keys for the landing services. getInstance resolves
 * StubInstallerImpl through the application injector and hands it out under the DirectInstaller
 * type.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.ui.appdetails.DirectInstaller;

public abstract class LandingModule extends InjectionModule {
    private static volatile DirectInstaller instance;
    private static final Object lock = new Object();

    /**
     * Only changes the static type. The same object is returned.
     */
    static DirectInstaller asInterface(StubInstallerImpl installer) {
        return installer;
    }

    /**
     * The unlocked null check skips the lock once the field is set. If obtain returns null,
     * nothing is built and the current field value, possibly still null, is returned.
     */
    public static final DirectInstaller getInstance(InjectionContext context, Object obj) {
        if (instance == null) {
            synchronized (lock) {
                PooledInjectionContext hold = PooledInjectionContext.obtain(instance, context);
                if (hold != null) {
                    try {
                        instance = LandingModule.asInterface(StubInstallerImpl.getInstance(context.getApplicationInjector()));
                    } finally {
                        // The release sits in a finally block so the pooled context is given back
                        // even when resolution throws.
                        hold.release();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Each constant copies a key from BindingIds, so landing code can name its bindings through
     * this class.
     */
    public static final class LandingBindings {
        public static final int analyticsBinding;
        public static final int injectorBinding;
        public static final int landingInstallerBinding;
        public static final int qeBinding;
        public static final int redirectManagerBinding;
        public static final int settingsBinding;

        static {
            settingsBinding = BindingIds.BindingKeys.LANDING_SETTINGS_ID;
            redirectManagerBinding = BindingIds.BindingKeys.REDIRECT_MANAGER_ID;
            landingInstallerBinding = BindingIds.BindingKeys.LANDING_INSTALLER_ID;
            analyticsBinding = BindingIds.BindingKeys.LANDING_ANALYTICS_ID;
            qeBinding = BindingIds.BindingKeys.LANDING_QE_ID;
            injectorBinding = BindingIds.BindingKeys.LANDING_INJECTOR_ID;
        }
    }
}
