/*
 * Runs the registered periodic tasks for one trigger type at a time, battery-bound or
 * connectivity-bound, and reports the outcome. Each execute method records a started execution in
 * a persisted counter and notifies the guard. It then runs the registry's tasks while checking a
 * cancellation signal, catching any Throwable per task so one crash doesn't stop the rest. Finally
 * it turns the counter into a report value, zeroes it, and sends a summary with the names of
 * completed, cancelled and crashed tasks. The two paths share only the preferences store, each
 * using its own key.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.SharedPreferences;
import android.os.CancellationSignal;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.RealtimeSinceBootClock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeriodicWorkQueuesManager {

    /**
     * Notified once at the start of each battery- or connectivity-bound execution, before any task
     * runs.
     */
    private final Provider<PeriodicWorkGuard> jobExecutor;

    /**
     * Read once per execution, before any task runs, and passed to the summary report as the run's
     * time.
     */
    private final Provider<RealtimeSinceBootClock> clock;

    private final Provider<ErrorLogger> errorReporter;

    /**
     * Receives one reportTypeSummary call at the end of each execute method.
     */
    private final Provider<PeriodicWorkReporter> logger;

    /**
     * Source of the task sets; while the periodic-work gatekeeper is off it returns empty sets, so
     * an execute call runs nothing and reports empty name lists.
     */
    private final Provider<PeriodicWorkRegistry> registry;

    private InjectionContext scope;

    /**
     * Holds the two uncompleted-execution counters, one key per work type.
     */
    private final Provider<SharedPreferences> sharedPreferences;

    /**
     * Factory used by the injector: enters the given scope so the constructor's provider lookups
     * resolve against it, and the finally block exits the scope even if construction throws.
     */
    public static final PeriodicWorkQueuesManager create(InjectionContext injectorLike, Object obj) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new PeriodicWorkQueuesManager(injectorLike);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public PeriodicWorkQueuesManager(InjectionContext injectorLike) {
        this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
        this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.REALTIME_SINCE_BOOT_CLOCK, this.scope);
        this.logger = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_REPORTER_ID, this.scope);
        this.jobExecutor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_GUARD_ID, this.scope);
        this.registry = InjectorRegistry.getProvider(BindingIds.BindingKeys.PERIODIC_WORK_REGISTRY_ID, this.scope);
        this.sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scope);
        this.scope = new InjectionContext(0, injectorLike);
    }

    /**
     * True only when the gatekeeper is on and at least one battery task is registered.
     */
    public boolean hasBatteryWork() {
        return this.registry.get().hasBatteryJobs();
    }

    public boolean hasConnectivityWork() {
        return this.registry.get().hasConnectivityJobs();
    }

    /**
     * Runs battery tasks in the registry set's iteration order; the cancellation signal is checked
     * before each task, so a task already running finishes and every later one is only recorded as
     * cancelled.
     */
    public void executeBatteryBound(CancellationSignal signal) {
        DebugLogger.debug("PeriodicWorkQueuesManager", "executeBatteryBound(): executing %d jobs.", Integer.valueOf(this.registry.get().getBatteryJobs().size()));
        // Raised before any work, so a run that never reaches the decrement below leaves the
        // stored value higher for the next run's report.
        incrementBatteryExecutions();
        this.jobExecutor.get().onBatteryBoundExecution();
        long now = this.clock.get().now();
        Set<PeriodicWorkTask> completedJobs = new HashSet<>();
        Set<PeriodicWorkTask> cancelledJobs = new HashSet<>();
        Set<PeriodicWorkTask> crashedJobs = new HashSet<>();
        // Advances only for attempted tasks, so the verbose log numbers count started tasks from 1
        // and skip cancelled ones.
        int index = 1;
        for (PeriodicWorkTask task : this.registry.get().getBatteryJobs()) {
            String name = task.getName();
            if (signal.isCanceled()) {
                cancelledJobs.add(task);
            } else {
                try {
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeBatteryBound(): #%d/start    %s", Integer.valueOf(index), name);
                    task.run();
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeBatteryBound(): #%d/complete %s", Integer.valueOf(index), name);
                    completedJobs.add(task);
                } catch (Throwable th) {
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeBatteryBound(): #%d/crashed  %s", Integer.valueOf(index), name);
                    crashedJobs.add(task);
                    this.errorReporter.get().logError("PeriodicWorkQueuesManager_PERIODIC_WORKER_CRASHED", name, th);
                }
                index++;
            }
        }
        // Undoes this run's own increment, leaving the count of earlier runs that never got this
        // far; e.g. one unfinished earlier run leaves 1 stored, this run raises it to 2, and the
        // decrement yields 1 for the report.
        int decrementBatteryExecutions = decrementBatteryExecutions();
        // Zeroed after reading, so each unfinished earlier run is reported only once.
        resetBatteryExecutions();
        this.logger.get().reportTypeSummary(PeriodicWorkType.BATTERY, now, decrementBatteryExecutions, batteryJobNames(completedJobs), batteryJobNames(cancelledJobs), batteryJobNames(crashedJobs));
    }

    /**
     * Same steps as executeBatteryBound, but over the connectivity task set, the guard's
     * connectivity hook and the connectivity counter key.
     */
    public void executeConnectivityBound(CancellationSignal signal) {
        DebugLogger.debug("PeriodicWorkQueuesManager", "executeConnectivityBound(): executing %d jobs.", Integer.valueOf(this.registry.get().getConnectivityJobs().size()));
        incrementConnectivityExecutions();
        this.jobExecutor.get().onConnectivityBoundExecution();
        long now = this.clock.get().now();
        Set<PeriodicWorkConnectivityTask> completedJobs = new HashSet<>();
        Set<PeriodicWorkConnectivityTask> cancelledJobs = new HashSet<>();
        Set<PeriodicWorkConnectivityTask> crashedJobs = new HashSet<>();
        int index = 1;
        for (PeriodicWorkConnectivityTask task : this.registry.get().getConnectivityJobs()) {
            String name = task.getName();
            if (signal.isCanceled()) {
                cancelledJobs.add(task);
            } else {
                try {
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeConnectivityBound(): #%d/start    %s", Integer.valueOf(index), name);
                    task.run();
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeConnectivityBound(): #%d/complete %s", Integer.valueOf(index), name);
                    completedJobs.add(task);
                } catch (Throwable th) {
                    DebugLogger.verbose("PeriodicWorkQueuesManager", "executeConnectivityBound(): #%d/crashed  %s", Integer.valueOf(index), name);
                    crashedJobs.add(task);
                    this.errorReporter.get().logError("PeriodicWorkQueuesManager_PERIODIC_WORKER_CRASHED", task.getName(), th);
                }
                index++;
            }
        }
        int decrementConnectivityExecutions = decrementConnectivityExecutions();
        resetConnectivityExecutions();
        this.logger.get().reportTypeSummary(PeriodicWorkType.CONNECTIVITY, now, decrementConnectivityExecutions, connectivityJobNames(completedJobs), connectivityJobNames(cancelledJobs), connectivityJobNames(crashedJobs));
    }

    /**
     * Names come out in the set's iteration order, which a HashSet does not fix; two distinct
     * tasks with the same name each add an entry.
     */
    private List<String> batteryJobNames(Set<PeriodicWorkTask> tasks) {
        List<String> names = new ArrayList<>();
        for (PeriodicWorkTask next : tasks) {
            names.add(next.getName());
        }
        return names;
    }

    /**
     * Same as batteryJobNames, for the connectivity task type.
     */
    private List<String> connectivityJobNames(Set<PeriodicWorkConnectivityTask> tasks) {
        List<String> names = new ArrayList<>();
        for (PeriodicWorkConnectivityTask next : tasks) {
            names.add(next.getName());
        }
        return names;
    }

    // The counters below track started executions in shared preferences until they are reported.
    private synchronized int incrementBatteryExecutions() {
        // Read-modify-write on the stored value; synchronized keeps two calls on this instance
        // from reading the same old value, and apply updates the in-memory preferences at once
        // while writing to disk asynchronously.
        int updated = getBatteryExecutions() + 1;
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/battery_uncompleted_exectutions", updated).apply();
        return updated;
    }

    private synchronized int decrementBatteryExecutions() {
        // Goes below zero if the stored value is already 0 when called, e.g. 0 - 1 gives -1, which
        // would then be reported.
        int updated = getBatteryExecutions() - 1;
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/battery_uncompleted_exectutions", updated).apply();
        return updated;
    }

    private synchronized void resetBatteryExecutions() {
        // Stores 0 instead of removing the key; reads get 0 either way through the default.
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/battery_uncompleted_exectutions", 0).apply();
    }

    /**
     * Not synchronized itself; it is called only from the synchronized increment and decrement.
     */
    private int getBatteryExecutions() {
        return this.sharedPreferences.get().getInt("/oxygen/app_manager/periodicwork/battery_uncompleted_exectutions", 0);
    }

    private synchronized int incrementConnectivityExecutions() {
        // Same read-increment-write as the battery counter, on the connectivity key.
        int updated = getConnectivityExecutions() + 1;
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/connectivity_uncompleted_exectutions", updated).apply();
        return updated;
    }

    private synchronized int decrementConnectivityExecutions() {
        // Same as the battery decrement; a stored 0 becomes -1.
        int updated = getConnectivityExecutions() - 1;
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/connectivity_uncompleted_exectutions", updated).apply();
        return updated;
    }

    private synchronized void resetConnectivityExecutions() {
        this.sharedPreferences.get().edit().putInt("/oxygen/app_manager/periodicwork/connectivity_uncompleted_exectutions", 0).apply();
    }

    private int getConnectivityExecutions() {
        return this.sharedPreferences.get().getInt("/oxygen/app_manager/periodicwork/connectivity_uncompleted_exectutions", 0);
    }
}
