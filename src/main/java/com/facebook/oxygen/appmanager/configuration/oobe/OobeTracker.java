/*
 * Reports to analytics when the device's out-of-box setup finishes. During low-priority
 * initialization, run() asks the OobeChecker whether setup is still in progress. If it is, run()
 * posts a RegisterObserverTask to the main handler, and that task's registerObserver call starts
 * watching the global device-provisioned setting. DeviceProvisionedObserver rechecks on each
 * change; once setup is over, it calls reportOobeState and unregisters itself. It reads
 * appManagerState and contentResolver directly, which is why those two fields are package-private.
 */
package com.facebook.oxygen.appmanager.configuration.oobe;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.common.oobe.OobeChecker;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

/** This class monitors the OOBE state and reports to analytics when it detects that the OOBE is complete. */
public class OobeTracker implements BootListener, LowPriorityInitializer {
    /**
     * Volatile so the unlocked null check in getInstance never sees a partially constructed
     * tracker.
     */
    private static volatile OobeTracker instance;
    private final Provider<Context> context;
    private final Provider<PackageManager> packageManager;
    private final Provider<AnalyticsLogger> analyticsLogger;
    final Provider<OobeChecker> appManagerState;
    final Provider<ContentResolver> contentResolver;
    private final Provider<Handler> mainHandler;
    private InjectionContext injectionContext;

    /**
     * Double-checked lazy singleton built on the application injector. If
     * PooledInjectionContext.obtain returns null, construction is skipped and the current field
     * value, possibly still null, is returned.
     */
    public static final OobeTracker getInstance(InjectionContext injector, Object unused) {
        if (instance == null) {
            synchronized (OobeTracker.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
                if (scope != null) {
                    try {
                        InjectionContext applicationInjector = injector.getApplicationInjector();
                        try {
                            // The registry scope is exited in finally, so it is popped even if the
                            // constructor throws.
                            InjectorRegistry.enterScope(applicationInjector);
                            instance = new OobeTracker(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return instance;
    }

    public OobeTracker(InjectionContext injector) {
        injectionContext = new InjectionContext(0, injector);
        // Each field holds a registry provider; the dependency itself is fetched by get() where it
        // is used.
        appManagerState = InjectorRegistry.getLazy(BindingIds.BindingKeys.OOBE_CHECKER, injectionContext);
        mainHandler = InjectorRegistry.getLazy(BindingIds.BindingKeys.uiHandler, injectionContext);
        context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
        contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
        packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
        analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    }

    public void onBootComplete() {
        DebugLogger.debug("OobeTracker", "onBootComplete()");
    }

    @Override
    public void run() {
        DebugLogger.debug("OobeTracker", "onLowPriorityInit()");

        // If setup is already complete, no observer is registered and no event is reported on this
        // path.
        if (!appManagerState.get().checkOobeInProgress()) {
            // the OOBE is already completed
            return;
        }

        // register the content observer to detect changes in the OOBE process
        mainHandler.get().post(new RegisterObserverTask(this));
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper; run() arranges this by posting through the main handler. Passing false delivers
     * changes to the exact device-provisioned URI only, not its descendants.
     */
    final void registerObserver() {
        final DeviceProvisionedObserver observer = new DeviceProvisionedObserver(OobeTracker.this, new Handler());
        contentResolver.get().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, observer);
    }

    /**
     * inProgress is sent as 1 or 0. The observer calls this only after the check returns false, so
     * that path logs oobe_state 0.
     */
    final void reportOobeState(boolean inProgress) {
        EventBuilder logger =
                analyticsLogger.get().log(EventHolder.event);

        // An unsampled event returns before any parameter is computed.
        if (!logger.isSampled()) {
            // logging disabled
            return;
        }

        // include general log fields
        logger.addParam("oobe_state", Integer.valueOf(inProgress ? 1 : 0));
        logger.addParam("oobe_threshold_reached", Integer.valueOf(appManagerState.get().isOobeThresholdReached() ? 1 : 0));
        logger.addParam("elapsed_time", Long.valueOf(SystemClock.elapsedRealtime()));

        // add AppManager information
        try {
            // Reads this app's own install and update times. On NameNotFoundException the event is
            // still logged, just without these two params.
            PackageInfo appManagerPackageInfo = packageManager.get()
                    .getPackageInfo(context.get().getPackageName(), 0);
            logger.addParam("am_last_updated", Long.valueOf(appManagerPackageInfo.lastUpdateTime));
            logger.addParam("am_first_installed", Long.valueOf(appManagerPackageInfo.firstInstallTime));
        } catch (PackageManager.NameNotFoundException ex) {
            // can't get package information of ourselves...
        }

        logger.log();
    }

    /**
     * Holder class, so the EventType is created on the first reportOobeState call rather than when
     * OobeTracker loads.
     */
    private static class EventHolder {
        private static final EventType event =
                EventType.create(
                        "configuration",
                        "oxygen_oobe_state_changed");
    }
}
