/*
 * DirectInstaller for the stub install screen that performs no installation itself. install passes
 * the update flag back to StubInstallActivity.onMeteredChoice and reports success. getInstance
 * resolves the instance through LandingModule's landingInstallerBinding, and createInstance is the
 * lazily built singleton factory for it.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.ui.appdetails.DirectInstaller;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;

public class StubInstallerImpl implements DirectInstaller {
    private static volatile StubInstallerImpl instance;

    public static final StubInstallerImpl getInstance(InjectionContext context) {
        return (StubInstallerImpl) InjectorRegistry.getInstance(LandingModule.LandingBindings.landingInstallerBinding, context, null);
    }

    /**
     * An unlocked null check, then construction under the class lock only when obtain returns a
     * pooled context. The pooled context is released in a finally block.
     */
    public static final StubInstallerImpl createInstance(InjectionContext context, Object obj) {
        if (instance == null) {
            synchronized (StubInstallerImpl.class) {
                PooledInjectionContext hold = PooledInjectionContext.obtain(instance, context);
                if (hold != null) {
                    try {
                        context.getApplicationInjector();
                        instance = new StubInstallerImpl();
                    } finally {
                        hold.release();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * The context must be a StubInstallActivity, or the cast throws ClassCastException. The return
     * value is always true, whatever the activity does with the choice.
     */
    @Override
    public boolean install(Context context, AppDetails details, boolean isUpdate) {
        ((StubInstallActivity) context).onMeteredChoice(isUpdate);
        return true;
    }
}
