/*
 * Tests the periodic-work boot receiver and three IntentService classes under Robolectric. The
 * boot tests send BOOT_COMPLETED to the app's own package, run the main looper so the receiver
 * fires, and drain the recorded service starts to check their actions. The service tests call
 * handle, which builds a service and reflectively runs its onHandleIntent on a worker thread. They
 * then inspect JobScheduler's pending jobs, or the scheduled alarms that alarmActions reads from
 * the shadow alarm manager. A default shared preference decides whether the alarm service arms its
 * alarm.
 */
package com.facebook.oxygen.appmanager.periodicwork;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import start.Start;

/** Periodic work started by its bootstrap receiver and services. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicWorkServicesTest {
  /**
   * Every action sent, started or scheduled in these tests is this prefix plus a short name.
   */
  private static final String PREFIX = "com.facebook.oxygen.appmanager.periodicwork.";
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  /** Runs the service's onHandleIntent off the main thread, as IntentService does. */
  private void handle(Class<? extends IntentService> type, String action) throws Exception {
    Intent intent = new Intent(app, type).setAction(PREFIX + action);
    // create() runs onCreate, so the service is set up before onHandleIntent is invoked.
    IntentService service = Robolectric.buildService(type, intent).create().get();
    // getDeclaredMethod finds onHandleIntent only if the given class itself declares it, not if it
    // only inherits it.
    Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    Thread worker = new Thread(() -> {
      try {
        // Reflection failures, including an InvocationTargetException wrapping an error from
        // onHandleIntent, are rethrown as AssertionError on the worker thread.
        onHandleIntent.invoke(service, intent);
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    });
    worker.start();
    // join makes the test wait until all jobs and alarms the service scheduled are visible.
    worker.join();
  }

  private List<String> alarmActions() {
    List<String> actions = new ArrayList<>();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // Each alarm's PendingIntent keeps the Intent it was made from, and that Intent's action
      // names the callback.
      actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
    }
    return actions;
  }

  @Test
  public void bootStartsTheJobSchedulerServiceWhichSchedulesTheJobs() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    // Idling the main looper delivers the queued broadcast, so the receiver has run before the
    // started services are read.
    shadowOf(Looper.getMainLooper()).idle();
    boolean started = false;
    // getNextStartedService removes one entry per call, so the loop drains all recorded starts, in
    // any order, until it returns null.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      started |= (PREFIX + "JOBSCHEDULER_PACKAGE_REPLACED").equals(i.getAction());
    }
    assertTrue(started);

    // The boot only records the service start and does not run it, so the test runs the service
    // directly.
    handle(PeriodicWorkJobSchedulerService.class, "JOBSCHEDULER_PACKAGE_REPLACED");

    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // A non-null pending job means a job is scheduled under that id.
    assertTrue(js.getPendingJob(JobSchedulerId.PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID.jobId()) != null);
    assertTrue(js.getPendingJob(JobSchedulerId.PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID.jobId()) != null);
  }

  @Test
  public void bootAlsoStartsTheAlarmAndGuardServicesToArmTheAlarmsTheRebootCleared() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    List<String> started = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      started.add(i.getAction());
    }

    assertTrue(started.contains(PREFIX + "ALARM_PACKAGE_REPLACED"));
    assertTrue(started.contains(PREFIX + "GUARD_PACKAGE_REPLACED"));
  }

  @Test
  public void alarmServiceArmsTheAlarmsOnlyWhenAlarmsAreForced() throws Exception {
    handle(PeriodicWorkAlarmService.class, "ALARM_PACKAGE_REPLACED");
    // With the preference unset, the alarm service must not arm the battery callback.
    assertFalse(alarmActions().contains(PREFIX + "ALARM_BATTERY_CALLBACK"));

    // commit writes synchronously, so the next run of the service sees the forced flag.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", true).commit();
    handle(PeriodicWorkAlarmService.class, "ALARM_PACKAGE_REPLACED");

    assertTrue(alarmActions().contains(PREFIX + "ALARM_BATTERY_CALLBACK"));
  }

  @Test
  public void guardServiceRearmsTheGuardAlarmsWhenThePackageIsReplaced() throws Exception {
    handle(PeriodicWorkGuardService.class, "GUARD_PACKAGE_REPLACED");

    // A single replace broadcast must arm both the battery and the connectivity guard alarms.
    assertTrue(alarmActions().contains(PREFIX + "GUARD_BATTERY_CALLBACK"));
    assertTrue(alarmActions().contains(PREFIX + "GUARD_CONNECTIVITY_CALLBACK"));
  }
}
