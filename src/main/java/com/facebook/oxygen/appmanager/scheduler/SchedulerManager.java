/*
 * Chooses between the JobScheduler-based and AlarmManager-based update schedulers from a rollout
 * gate, and caches the chosen one. Initialization via run, a change to the rollout gatekeeper and
 * the update-interval config key all go through selectScheduler, which schedules with the chosen
 * mechanism and cancels the other. stopScheduling, startScheduling and rescheduleJobs act on
 * whichever scheduler is current. If nothing has selected one yet, currentScheduler picks one from
 * the gate without scheduling or cancelling anything.
 */
package com.facebook.oxygen.appmanager.scheduler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutGate;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager.AlarmManagerScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerScheduler;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Class help to manage the scheduler initialization and queries to SchedulerStateStore
 */
public class SchedulerManager implements Initializer, GatekeeperStore
{
    private final Provider<SchedulerStateStore> jobSchedulerHelper;
    private final Provider<AlarmManagerScheduler> alarmManagerScheduler;
    private final Provider<JobSchedulerScheduler> jobSchedulerScheduler;
    private final Provider<RolloutGate> schedulerGate;

    /**
     * Null until selectScheduler or currentScheduler runs. Once it is set, only selectScheduler
     * overwrites it, so later gate changes take effect only through that method.
     */
    private UpdateScheduler activeScheduler = null;
    private InjectionContext injectionContext;

    public static final SchedulerManager create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new SchedulerManager(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public SchedulerManager(InjectionContext injector) {
        injectionContext = new InjectionContext(0, injector);
        jobSchedulerHelper = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_STATE_STORE, injectionContext);
        alarmManagerScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.ALARM_MANAGER_SCHEDULER, injectionContext);
        jobSchedulerScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.JOB_SCHEDULER_SCHEDULER, injectionContext);
        schedulerGate = InjectorRegistry.getLazy(BindingIds.BindingKeys.ROLLOUT_GATE, injectionContext);
    }

    @Override
    public void run() {
        selectScheduler();
    }

    public void stopScheduling() {
        currentScheduler().reschedule(false);
    }

    /**
     * Each branch first schedules the chosen mechanism and then cancels the other one's pending
     * work, then caches the chosen scheduler.
     */
    public void selectScheduler() {
        if (schedulerGate.get().isJobSchedulerRolloutEnabled()) {
            // Enable JobScheduler, disable AlarmManager
            jobSchedulerScheduler.get().scheduleAll();
            alarmManagerScheduler.get().cancelAlarm();
            activeScheduler = jobSchedulerScheduler.get();
        } else {
            // Enable AlarmManager, disable JobScheduler
            alarmManagerScheduler.get().scheduleNext();
            jobSchedulerScheduler.get().cancelAll();
            activeScheduler = alarmManagerScheduler.get();
        }
    }

    public void startScheduling() {
        currentScheduler().reschedule(true);
    }

    public void rescheduleJobs() {
        currentScheduler().stopUpdates();
    }

    private void runJobScheduler() {
        jobSchedulerHelper.get().clearSchedulerState();
    }

    /**
     * Lazy fallback for callers that arrive before run. It only records which scheduler the gate
     * picks and does not call scheduleAll, scheduleNext or any cancel method.
     */
    private UpdateScheduler currentScheduler() {
        if (activeScheduler == null) {
            if (schedulerGate.get().isJobSchedulerRolloutEnabled()) {
                activeScheduler = jobSchedulerScheduler.get();
            } else {
                activeScheduler = alarmManagerScheduler.get();
            }
        }
        return activeScheduler;
    }

    /**
     * Clears the stored scheduler state before reselecting.
     */
    private void refreshScheduler() {
        runJobScheduler();
        selectScheduler();
    }

    @Override
    public void onGatekeepersChanged(Set<String> gkChangedFolderIds) {
        // Only a change to the appmanager_jobscheduler_rollout gatekeeper triggers a refresh;
        // other changed ids are ignored.
        if (gkChangedFolderIds.contains("appmanager_jobscheduler_rollout")) {
            refreshScheduler();
        }
    }

    public void onConfigChanged(final String key) {
        // key.equals throws on a null key. The update-interval key reselects, and so reschedules;
        // any other key calls stopUpdates on the current scheduler.
        if (key.equals("/oxygen/app_manager/scheduler/update_interval")) {
            selectScheduler();
        } else {
            rescheduleJobs();
        }
    }

}
