/*
 * Tests of the two update schedulers, looked up from InjectorRegistry after startup. Both share a
 * SchedulerStateStore whose update interval, last-check time and failure count drive their timing.
 * Results are read from the job scheduler and the shadow alarm manager. alarmsTo picks out the
 * alarms whose saved intent targets a given receiver class. The alarm test walks getDelayMillis
 * through setup, a few failures and many failures, then arms the alarm.
 */
package com.facebook.oxygen.appmanager.scheduler.schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager.AlarmManagerReceiver;
import com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager.AlarmManagerScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerReceiver;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerScheduler;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import start.Start;

/** The two update schedulers: what they arm, and the alarm scheduler's delays. */
@RunWith(RobolectricTestRunner.class)
public class SchedulersTest {
  private Application app;
  private SchedulerStateStore state;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    state = InjectorRegistry.getInstance(BindingKeys.SCHEDULER_STATE_STORE, app);
  }

  /**
   * Collects saved intents in the alarm manager's scheduled order. Intents with no explicit
   * component are skipped, which keeps getClassName from being called on null.
   */
  private List<Intent> alarmsTo(Class<?> receiver) {
    List<Intent> intents = new ArrayList<>();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.getComponent() != null
          && receiver.getName().equals(intent.getComponent().getClassName())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  /** The delay counts from the last check, so it may be a little less than the span. */
  private static void assertNear(long expected, long actual) {
    // Accepts a value from 5 seconds below expected up to expected, because time spent after
    // recordLastChecked only shrinks the delay. For example, an expected 300000 accepts 295001
    // through 300000.
    assertTrue(expected + " vs " + actual, actual <= expected && actual > expected - 5000);
  }

  @Test
  public void jobSchedulerSchedulesThePeriodicCheckAndABackupAlarmToItsReceiver() {
    // Six hours must come back unchanged as the periodic job's interval.
    state.setUpdateInterval(TimeUnit.HOURS.toMillis(6));
    JobSchedulerScheduler scheduler = InjectorRegistry.getInstance(BindingKeys.JOB_SCHEDULER_SCHEDULER, app);

    scheduler.scheduleAll();

    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    JobInfo job = js.getPendingJob(JobSchedulerId.SCHEDULER_UPDATE_JOB_ID.jobId());
    assertEquals(TimeUnit.HOURS.toMillis(6), job.getIntervalMillis());
    // Only the first alarm to JobSchedulerReceiver is checked; its action marks it as the backup
    // check.
    assertEquals("backupJobSchedulerCheck", alarmsTo(JobSchedulerReceiver.class).get(0).getAction());
  }

  @Test
  public void alarmSchedulerChecksEveryFiveMinutesInSetupThenBacksOffAfterFailures() {
    AlarmManagerScheduler scheduler = InjectorRegistry.getInstance(BindingKeys.ALARM_MANAGER_SCHEDULER, app);
    state.setUpdateInterval(TimeUnit.HOURS.toMillis(1));
    // The delay is measured from this moment, so each expected span can only be undershot by test
    // time.
    state.recordLastChecked();
    // The device is not yet provisioned, so it is in setup and the delay is five minutes despite
    // the one-hour interval.
    assertNear(TimeUnit.MINUTES.toMillis(5), scheduler.getDelayMillis());

    Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    state.incrementFailureCount();
    state.incrementFailureCount();
    state.incrementFailureCount();
    // With the device provisioned and three failures, the delay is four minutes.
    assertNear(TimeUnit.MINUTES.toMillis(4), scheduler.getDelayMillis());
    // Seven more failures, ten in all, bring the delay to the one-hour update interval.
    for (int i = 0; i < 7; i++) {
      state.incrementFailureCount();
    }
    assertNear(TimeUnit.HOURS.toMillis(1), scheduler.getDelayMillis());

    scheduler.scheduleNext();

    // scheduleNext arms the alarm to AlarmManagerReceiver with the check action.
    assertEquals("check", alarmsTo(AlarmManagerReceiver.class).get(0).getAction());
  }
}
