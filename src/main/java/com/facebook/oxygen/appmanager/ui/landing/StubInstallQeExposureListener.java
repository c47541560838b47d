/*
 * Shows a debug toast naming the experiment and group whenever an exposure is logged, but only
 * when a debug preference is on and SignatureState.isEnabled() returns true. One instance is
 * created on first request, against the application injector. Its executor, preferences and
 * context are lazy providers resolved on first get(). The message is built on the caller's thread,
 * and ExposureToastRunnable shows it on the executor bound as UI_EXECUTOR, reading the context
 * through this listener's context field.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.common.qe.QeExposureListener;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class StubInstallQeExposureListener implements QeExposureListener {
    private static volatile StubInstallQeExposureListener instance;
    private final Provider<ExecutorService> executor;
 private InjectionContext injector;

    private final Provider<SharedPreferences> preferences;
    /**
     * Package-visible so that ExposureToastRunnable can read the context when it runs.
     */
    final Provider<Context> context;

    public static final StubInstallQeExposureListener getInstance(InjectionContext injectionContext, Object outerContext) {
        // Same pattern as the other lazy singletons: an unlocked check, then creation under the
        // class lock, and only when obtain returns a pooled context.
        if (instance == null) {
            synchronized (StubInstallQeExposureListener.class) {
                PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, injectionContext);
                if (pooledInjectionContext != null) {
                    try {
                        InjectionContext applicationInjector = injectionContext.getApplicationInjector();
                        try {
                            // Entering the scope makes the constructor's lookups resolve against
                            // the application injector. exitScope sits in a finally block so the
                            // scope stays balanced if construction throws.
                            InjectorRegistry.enterScope(applicationInjector);
                            instance = new StubInstallQeExposureListener(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return instance;
    }

    StubInstallQeExposureListener(InjectionContext injectionContext) {
        this.injector = new InjectionContext(0, injectionContext);
        // getLazy defers each lookup until get() is first called, so building the listener
        // resolves none of the three services.
        this.executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, this.injector);
        this.preferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector);
        this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.injector);
    }

    @Override
    public void onExposureLogged(String parameter, String group) {
        // The preference defaults to false, so no toast appears unless it has been set explicitly.
        if (this.preferences.get().getBoolean("oxygen/appmanager/common/qe/exposure_debug_enabled", false) && SignatureState.isEnabled()) {
            // Locale.US keeps the formatting stable. For example, parameter "exp_a" and group
            // "test" produce "Exposure logged.\nExperiment: exp_a.\nGroup: test."
            String toastMsg = String.format(Locale.US, "Exposure logged.\nExperiment: %s.\nGroup: %s.", new Object[]{parameter, group});
            DebugLogger.debug("StubInstallQeExposureLoggedListener", toastMsg);
            this.executor.get().execute(new ExposureToastRunnable(this, toastMsg));
        }
    }
}
