/*
 * Supplies one process-wide SharedPreferences handle, backed by the private "phoenix" file, that
 * the Phoenix stores share through the injection graph. getPreferences checks the volatile cache
 * first and takes the lock only when the cache is empty, so later callers skip synchronization
 * entirely. The nested Bindings class mirrors this module's binding keys as int constants so other
 * code can refer to them by name.
 */
package com.facebook.oxygen.appmanager.phoenix;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;

/**
 * Provides the shared preferences used by Phoenix.
 */
public abstract class PhoenixPrefs extends InjectionModule {
    /**
     * File to store preferences in.
     */
    private static final String PREFS_FILENAME = "phoenix";

    /**
     * Guards the first open of the preferences so concurrent first callers do not race on
     * assigning prefs.
     */
    private static final Object prefsLock = new Object();
    /**
     * Volatile so a handle published inside the lock is visible to callers that read it on the
     * unlocked fast path.
     */
    private static volatile SharedPreferences prefs;

    /**
     * The key argument is not read. If obtain returns null, nothing is opened and whatever prefs
     * holds is returned, which can be null on a first call. The Context used to open the file
     * comes from the application injector, not from the passed context.
     */
    public static final SharedPreferences getPreferences(InjectionContext context, Object key) {
        if (prefs != null) {
            return prefs;
        }
        synchronized (prefsLock) {
            final PooledInjectionContext injectionContext =
                    PooledInjectionContext.obtain(prefs, context);
            if (injectionContext != null) {
                try {
                    prefs = openPreferences(ContextProviders.getActivityContext(context.getApplicationInjector()));
                } finally {
                    // Released in finally so the pooled context is returned even when opening the
                    // file throws.
                    injectionContext.release();
                }
            }
        }
        return prefs;
    }

    /**
     * MODE_PRIVATE keeps the file readable and writable only by this app's uid.
     */
    static SharedPreferences openPreferences(final Context context) {
        return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Binding ids of this module, in the module's order.
     */
    public static final class Bindings {
        public static final int phoenixFirstBinding = BindingIds.BindingKeys.phoenixFirstBinding;
        public static final int phoenixPrefs = BindingIds.BindingKeys.phoenixPrefs;
        public static final int phoenixThirdBinding = BindingIds.BindingKeys.phoenixThirdBinding;
        public static final int phoenixFourthBinding = BindingIds.BindingKeys.phoenixFourthBinding;
        public static final int phoenixConfig = BindingIds.BindingKeys.phoenixConfig;
        public static final int phoenixSixthBinding = BindingIds.BindingKeys.phoenixSixthBinding;
        public static final int phoenixSeventhBinding = BindingIds.BindingKeys.phoenixSeventhBinding;
        public static final int phoenixEighthBinding = BindingIds.BindingKeys.phoenixEighthBinding;
        public static final int phoenixNinthBinding = BindingIds.BindingKeys.phoenixNinthBinding;
        public static final int phoenixTenthBinding = BindingIds.BindingKeys.phoenixTenthBinding;
        public static final int phoenixServiceContract = BindingIds.BindingKeys.phoenixServiceContract;
        public static final int phoenixTwelfthBinding = BindingIds.BindingKeys.phoenixTwelfthBinding;
        public static final int phoenixThirteenthBinding = BindingIds.BindingKeys.phoenixThirteenthBinding;
        public static final int phoenixFourteenthBinding = BindingIds.BindingKeys.phoenixFourteenthBinding;
        public static final int phoenixFlowStore = BindingIds.BindingKeys.phoenixFlowStore;
        public static final int phoenixSixteenthBinding = BindingIds.BindingKeys.phoenixSixteenthBinding;
    }
}
