/*
 * Checks the periodic-work scheduler on both of its scheduling routes, using two recording tasks
 * bound into the battery and connectivity task sets. With the force-alarm-manager preference set,
 * runAll arms alarms for the alarm receiver, and firing the battery alarm runs only the battery
 * task and arms a guard alarm. The broadcast test reaches the same battery work through app
 * initialisation, a real broadcast and the queued work scheduler, which @Config installs as a
 * shadow. Without the preference, runAll goes through JobScheduler, and after two calls exactly
 * five pending jobs remain, all aimed at the job service.
 */
package com.facebook.preloads.platform.common.periodicwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = QueuedWorkScheduler.class)
public class PeriodicWorkTest {
  private Application app;
  /**
   * Tasks append their names here in the order they run, and the assertions compare the whole
   * list, so an extra or repeated run fails the test.
   */
  private final List<String> ran = new ArrayList<>();

  private PeriodicWorkConnectivityTask task(String name) {
    return new PeriodicWorkConnectivityTask() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public void run() {
        ran.add(name);
      }
    };
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Adds exactly one task to each task set; the providers ignore the injector and context they
    // are handed.
    Module tasks = b -> {
      b.bindToSet(BindingKeys.periodicWorkTasks, (injector, ctx) -> task("battery-task"));
      b.bindToSet(BindingKeys.periodicWorkConnectivityTasks, (injector, ctx) -> task("network-task"));
    };
    ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), tasks));
  }

  private List<String> alarmActions() {
    List<String> actions = new ArrayList<>();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      // The regex strips everything up to the last dot of the class name, so each entry reads like
      // "PeriodicWorkAlarmReceiver " followed by the intent action.
      actions.add(intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getAction());
    }
    return actions;
  }

  @Test
  public void alarmPathRunsBatteryWorkOnItsAlarmAndArmsTheGuard() {
    // commit() writes synchronously, so the scheduler sees the preference before runAll is called.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", true).commit();
    PeriodicWorkScheduler scheduler = InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_SCHEDULER_ID, app);
    scheduler.runAll();
    assertTrue(alarmActions().contains("PeriodicWorkAlarmReceiver " + PeriodicWorkExecutor.BATTERY_ACTION));
    assertTrue(alarmActions().contains("PeriodicWorkAlarmReceiver " + PeriodicWorkExecutor.CONNECTIVITY_ACTION));

    ((PeriodicWorkExecutor) scheduler).onBatteryAlarm();

    assertEquals(ImmutableList.of("battery-task"), ran);
    assertTrue(alarmActions().contains(
        "PeriodicWorkGuardReceiver com.facebook.oxygen.appmanager.periodicwork.GUARD_BATTERY_CALLBACK"));
    PeriodicWorkGuard guard = InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_GUARD_ID, app);
    // A timestamp above zero shows the guard recorded the battery run.
    assertTrue(guard.getBatteryLastExecuted() > 0);
  }

  @Test
  public void batteryAlarmBroadcastRunsTheBatteryTasksThroughTheJobQueue() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", true).commit();

    InjectorRegistry.<InitOrchestrator>getInstance(BindingKeys.INIT_ORCHESTRATOR, app).start();
    app.sendBroadcast(new Intent(PeriodicWorkExecutor.BATTERY_ACTION).setPackage(app.getPackageName()));
    // Idling the main looper delivers the broadcast, and the shadowed QueuedWorkScheduler.runAll
    // then executes the work that was queued from it on this thread.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();

    assertEquals(ImmutableList.of("battery-task"), ran);
  }

  @Test
  public void jobSchedulerPathSchedulesTheTriggerCascadeOnce() {
    PeriodicWorkScheduler scheduler = InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_SCHEDULER_ID, app);
    scheduler.runAll();
    // The second call checks that scheduling again does not add jobs.
    scheduler.runAll();

    List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    assertEquals(5, jobs.size());
    for (JobInfo job : jobs) {
      assertEquals(PeriodicWorkJobService.class.getName(), job.getService().getClassName());
    }
  }
}
