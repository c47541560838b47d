/*
 * Tests of the scheduler's broadcast receivers, driven through the real application after startup.
 * send() broadcasts an intent and idles the main looper, so the receiver has run before the
 * assertions read the shadow alarm manager, the started-service queue or the job scheduler. One
 * test arms legacy alarms itself and checks that a backup broadcast cancels them. The others check
 * that startup alone left an alarm armed, that boot leads to a scheduleNext service start, and
 * that check broadcasts enqueue job work.
 */
package com.facebook.oxygen.appmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.facebook.oxygen.appmanager.scheduler.background.SchedulerReceiver;
import com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager.AlarmManagerReceiver;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerReceiver;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The scheduler's receivers. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerReceiversTest {
  private Application app;
  private AlarmManager alarms;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  }

  private void send(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void schedulerReceiverCancelsTheLegacyAlarms() {
    // The two actions differ, so the two PendingIntents are distinct and both alarms stay
    // scheduled. With one shared action, FLAG_UPDATE_CURRENT would reuse a single PendingIntent
    // and leave only one alarm.
    for (String action : new String[] {"check", "scheduleNext"}) {
      Intent legacy = new Intent(app, SchedulerReceiver.class).setAction(action);
      alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(
          app, 0, legacy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    // Both alarms are counted first, so the later 0 can only come from their cancellation.
    assertEquals(2, legacyAlarms());

    send(new Intent(app, SchedulerReceiver.class).setAction("backupJobSchedulerCheck"));

    assertEquals(0, legacyAlarms());
  }

  /**
   * Counts scheduled alarms whose saved intent targets SchedulerReceiver, whatever their action.
   * Alarms for other receivers are not counted.
   */
  private long legacyAlarms() {
    return shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> SchedulerReceiver.class
        .getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
        .count();
  }

  @Test
  public void aPlainStartArmsTheUpdateCheckAlarm() {
    // Nothing is sent in this test: the check alarm to AlarmManagerReceiver must already exist
    // after startup alone.
    assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> "check".equals(
        shadowOf(alarm.operation).getSavedIntent().getAction()) && AlarmManagerReceiver.class.getName()
        .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
  }

  @Test
  public void bootAsksTheSchedulerServiceToScheduleItsNextRun() {
    send(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootstrapReceiver.class));

    boolean started = false;
    // Drains every started service, since others may be queued before or after the scheduler
    // service. The flag ends true if any one of them matches.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      started |= SchedulerService.class.getName().equals(i.getComponent().getClassName())
          && "scheduleNext".equals(i.getAction());
    }
    assertTrue(started);
  }

  @Test
  public void checkBroadcastsAreQueuedAsWorkUnderTheirJobIds() {
    // Each receiver is sent the action it handles. Afterwards three distinct job ids are expected
    // to be pending, one per receiver.
    send(new Intent(app, AlarmManagerReceiver.class).setAction("check"));
    send(new Intent(app, JobSchedulerReceiver.class).setAction("backupJobSchedulerCheck"));
    send(new Intent(app, RescheduleReceiver.class).setAction("scheduleNext"));

    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    for (JobSchedulerId id : new JobSchedulerId[] {JobSchedulerId.SCHEDULER_ALARM_MANAGER_JOB_ID,
        JobSchedulerId.SCHEDULER_JOBSCHEDULER_BACKUP_JOB_ID, JobSchedulerId.SCHEDULER_QUEUE_JOB_ID}) {
      // The id's name is the failure message, so a failure names the receiver that queued no work.
      assertTrue(id.name(), js.getPendingJob(id.jobId()) != null);
    }
  }
}
