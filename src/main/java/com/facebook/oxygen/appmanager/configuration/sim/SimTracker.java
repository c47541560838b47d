package com.facebook.oxygen.appmanager.configuration.sim;

import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Optional;

/**
 * A singleton long-running component that monitors the configured SIM card inserted into the device.
 *
 * <p>This component starts tracking the device SIM during low-priority initialization.
 */
public class SimTracker implements BootListener, LowPriorityInitializer {
    /** Interval between periodic polls of the SIM state. */
    private static final int POLL_INTERVAL_MS = 1000 * 60 * 15;
    /**
     * Assigned once under the class lock in getInstance. It is volatile so the unlocked first
     * check sees a fully constructed instance.
     */
    private static volatile SimTracker instance;
    /**
     * A single poller instance is reused, so removeCallbacks can cancel the pending poll by
     * identity.
     */
    private final SimStatePoller pollRunnable = new SimStatePoller();
    private InjectionContext injector;

    public static final SimTracker getInstance(InjectionContext injector, Object unused) {
        if (instance == null) {
            synchronized (SimTracker.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
                if (scope != null) {
                    try {
                        InjectionContext applicationInjector = injector.getApplicationInjector();
                        instance = new SimTracker(applicationInjector);
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return instance;
    }

    public void onBootComplete() {
        DebugLogger.debug("SimTracker", "onBootComplete()");
    }

    /**
     * Polls immediately, then registers the phone listener on the handler's thread.
     * PhoneStateListener's default constructor takes its callback Looper from the thread that
     * constructs it.
     */
    public void run() {
        DebugLogger.debug("SimTracker", "onLowPriorityInit");
        pollSimState();
        ((Handler) ServiceLocator.getInstance(0, BindingIds.BindingKeys.uiHandler, this.injector)).post(new PhoneListenerRegistrar(this));
    }

    /**
     * The value 1 is PhoneStateListener.LISTEN_SERVICE_STATE, so only onServiceStateChanged is
     * delivered. A failure here is logged, not thrown, which leaves the timer as the only poll
     * trigger.
     */
    final void registerPhoneStateListener() {
        try {
            ((TelephonyManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.TELEPHONY_MANAGER, this.injector))
                    .listen(new ServiceStateListener(this), 1);
        } catch (Throwable t) {
            ((ErrorLogger) ServiceLocator.getInstance(2, BindingIds.BindingKeys.ERROR_LOGGER, this.injector))
                    .logError("SimTracker", t);
        }
    }

    /**
     * Reads the current SIM state from the TelephonyManager.
     */
    public void pollSimState() { querySimState(false); }

    /**
     * Any Throwable is logged. If it is thrown before the reschedule below, no next poll is posted
     * until pollSimState is called again.
     */
    void querySimState(boolean calledFromTimer) {
        try {
            int simState;
            DebugLogger.debug("SimTracker", "querySimState() Check sim state calledFromTimer=%s", Boolean.valueOf(calledFromTimer));
            simState = ((TelephonyManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.TELEPHONY_MANAGER, this.injector)).getSimState();
            // The value 1 is SIM_STATE_ABSENT and 5 is SIM_STATE_READY. Only a ready SIM is
            // recorded; every other state is logged and skipped.
            if (simState == 1) {
                DebugLogger.debug("SimTracker", "querySimState() Sim is absent.");
            } else if (simState == 5) {
                String operator = ((TelephonyManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.TELEPHONY_MANAGER, this.injector)).getSimOperator();
                String operatorName = ((TelephonyManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.TELEPHONY_MANAGER, this.injector)).getSimOperatorName();
                DebugLogger.debug("SimTracker", "querySimState() Sim is ready: \"%s\", \"%s\"", operator, operatorName);
                boolean simUpdated = recordSim(new SimInfo(operator, operatorName));
                // The result of recordSim only drives this debug line, because recordSim has
                // already notified the listeners.
                if (calledFromTimer && simUpdated) {
                    DebugLogger.debug("SimTracker", "querySimState() Sim updated by timer");
                }
            } else {
                DebugLogger.debug("SimTracker", "querySimState() Sim is not ready (%d)", Integer.valueOf(simState));
            }
            // Every pass that gets this far reschedules, whatever the SIM state. Removing before
            // posting leaves exactly one pending poll, 1000 * 60 * 15 = 900000 ms (15 minutes)
            // after the latest query.
            synchronized (this) {
                ((Handler) ServiceLocator.getInstance(0, BindingIds.BindingKeys.uiHandler, this.injector)).removeCallbacks(this.pollRunnable);
                ((Handler) ServiceLocator.getInstance(0, BindingIds.BindingKeys.uiHandler, this.injector))
                        .postDelayed(this.pollRunnable, (long) POLL_INTERVAL_MS);
            }
        } catch (Throwable t) {
            ((ErrorLogger) ServiceLocator.getInstance(2, BindingIds.BindingKeys.ERROR_LOGGER, this.injector))
                    .logError("SimTracker", t);
        }
    }

    public SimTracker(InjectionContext injector) {
        this.injector = new InjectionContext(5, injector);
    }

    /**
     * Persists a newly detected SIM to the application's preferences, check if the current SIM changed, and check if this is the first
     * SIM inserted. Notifies registered listeners of the changes to the SIM being detected.
     *
     * @param sim Information about the newly inserted SIM in the device.
     * @return True if any change was detected, e.g. first SIM inserted, or different SIM inserted to the device.
     */
    public boolean recordSim(SimInfo sim) {
        // Compares against getLatestSim, which falls back to the first SIM, before anything is
        // written. On the very first SIM both flags are true, so the first-SIM dispatch runs and
        // then the new-SIM dispatch.
        boolean isNewSim;
        boolean isFirstSim = false;

        Optional<SimInfo> storedSim = this.getLatestSim();
        isNewSim = !storedSim.isPresent() || !storedSim.get().equals(sim);

        SharedPreferences.Editor settingsEditor = ((SharedPreferences) ServiceLocator.getInstance(1,
                BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector)).edit();


        // The first SIM is written only while its operator key is absent. SharedPreferences.Editor
        // treats putString with null as a remove, so a SIM with a null operator leaves the key
        // absent. That SIM is then counted as first and new again on each call.
        if(!((SharedPreferences) ServiceLocator.getInstance(1,
                BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector))
                .contains("app_manager/configuration/first_sim/operator")) {
            settingsEditor.putString("app_manager/configuration/first_sim/operator", sim.operator);
            settingsEditor.putString("app_manager/configuration/first_sim/operator_name", sim.operatorName);
            isFirstSim = true;
        }
        settingsEditor.putString("app_manager/configuration/latest_sim/operator", sim.operator);
        settingsEditor.putString("app_manager/configuration/latest_sim/operator_name", sim.operatorName);

        // commit writes synchronously before the listeners run, so a listener that calls
        // getFirstSim or getLatestSim sees the values just stored.
        settingsEditor.commit();
        if (isFirstSim) {
            DebugLogger.debug("SimTracker", "First sim detected: %s", sim);
            ((SimListenerDispatcher) ServiceLocator.getInstance(4, SimModule.SimComponentIds.trackerComponent, this.injector)).dispatchFirstSim(sim);
        }

        if (isNewSim) {
            DebugLogger.debug("SimTracker", "New sim detected: %s", sim);
            ((SimListenerDispatcher) ServiceLocator.getInstance(4, SimModule.SimComponentIds.trackerComponent, this.injector)).dispatchNewSim(sim);
        }

        return isFirstSim || isNewSim;
    }

    /**
     * Retrieves the first configured SIM that was inserted into the device according to the application preferences.
     *
     * @return Information about the first SIM that was inserted into the device if a SIM was inserted before, otherwise {@link
     * com.google.common.base.Optional#absent absent} if a SIM was never inserted into the device before.
     */
    public Optional<SimInfo> getFirstSim() {
        // A missing operator key, or an empty or null operator, counts as no SIM ever inserted.
        if(!((SharedPreferences) ServiceLocator.getInstance(1,
                BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector))
                .contains("app_manager/configuration/first_sim/operator")) {
            return Optional.absent();
        }

        String operator = ((SharedPreferences) ServiceLocator.getInstance(1, BindingIds.BindingKeys.SHARED_PREFERENCES,
                        this.injector)).getString("app_manager/configuration/first_sim/operator", null);
        String operatorName = ((SharedPreferences) ServiceLocator.getInstance(1, BindingIds.BindingKeys.SHARED_PREFERENCES,
                        this.injector)).getString("app_manager/configuration/first_sim/operator_name", null);

        if (TextUtils.isEmpty(operator)) {
            return Optional.absent();
        } else {
            return Optional.of(new SimInfo(operator, operatorName));
        }
    }

    /**
     * Retrieves the latest configured SIM that was inserted into the device according to the application preferences.
     *
     * @return Information about the latest SIM that was inserted into the device if a SIM was inserted before, otherwise the first
     * SIM, or {@link com.google.common.base.Optional#absent absent} if a SIM was never inserted into the device before.
     */
    public Optional<SimInfo> getLatestSim() {
        // Falls back to the first SIM when the latest operator key is missing or empty.
        if(!((SharedPreferences) ServiceLocator.getInstance(1,
                BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector))
                .contains("app_manager/configuration/latest_sim/operator")) {
            return getFirstSim();
        }

        String operator = ((SharedPreferences) ServiceLocator.getInstance(1, BindingIds.BindingKeys.SHARED_PREFERENCES,
                        this.injector)).getString("app_manager/configuration/latest_sim/operator", null);
        String operatorName = ((SharedPreferences) ServiceLocator.getInstance(1, BindingIds.BindingKeys.SHARED_PREFERENCES,
                        this.injector)).getString("app_manager/configuration/latest_sim/operator_name", null);

        if (TextUtils.isEmpty(operator)) {
            return getFirstSim();
        } else {
            return Optional.of(new SimInfo(operator, operatorName));
        }
    }

    /** Removes from the preference store all the SIM information that was persisted by this component. */
    public void clearSimState() {
        // Uses the same lock as the reschedule in querySimState. Polling stays stopped until
        // querySimState runs again, and after clearing, the next ready SIM counts as both first
        // and new.
        synchronized (this) {
            ((Handler) ServiceLocator.getInstance(0, BindingIds.BindingKeys.uiHandler, this.injector)).removeCallbacks(this.pollRunnable);
        }
        ((SharedPreferences) ServiceLocator.getInstance(1,
                BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector))
                .edit()
                .remove("app_manager/configuration/first_sim/operator")
                .remove("app_manager/configuration/first_sim/operator_name")
                .remove("app_manager/configuration/latest_sim/operator")
                .remove("app_manager/configuration/latest_sim/operator_name")
                .commit();
    }

    /**
     * Timer-driven queries pass true, which only changes what gets logged.
     */
    private class SimStatePoller implements Runnable {
        @Override
        public void run() {
            DebugLogger.debug("SimTracker", "SimStatePoller() run()");
            SimTracker.this.querySimState(true);
        }
    }
}
