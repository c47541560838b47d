/*
 * Drives broadcasts and wakeup PendingIntents through the real job queue under Robolectric, with
 * QueuedWorkScheduler shadowing JobScheduler so enqueued work items are kept and can be run on
 * demand. Each test adds listeners to the app's binding sets, sends the trigger and idles the main
 * looper so the receiver enqueues its work. It then runs the kept items through their job service.
 * A shared counter records how many listeners ran, and its value after the trigger is what each
 * test asserts.
 */
package com.facebook.oxygen.common.jobqueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * Broadcasts and wakeup intents reach their JobWorker through the job queue: receiver,
 * JobQueueManager, JobScheduler, JobQueueService; the workers fan out to the bound listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class JobQueueTest {
  private final AtomicInteger runs = new AtomicInteger();
  private Application app;
  private BindingTable bindings;

  @Before
  public void setUp() throws Exception {
    // The kept work list is static, so items left over from an earlier test would otherwise run in
    // this one.
    QueuedWorkScheduler.work.clear();
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // The cast exposes the binding table so each test can add listeners to a set before sending
    // the trigger.
    bindings = (BindingTable) ServiceLocator.get(app).getFactory();
  }

  @Test
  public void bootCompletedRunsEveryBootListenerPastACrashingOne() throws Exception {
    // The throwing listener is bound alongside a counting one; runs ending at 1 shows that the
    // exception did not keep the other listener from running.
    bindings.bindToSet(BindingKeys.BOOT_LISTENERS_ID, (injector, ctx) -> (BootListener) () -> {
      throw new IllegalStateException("listener failure");
    });
    bindings.bindToSet(BindingKeys.BOOT_LISTENERS_ID,
        (injector, ctx) -> (BootListener) runs::incrementAndGet);

    send(new Intent(Intent.ACTION_BOOT_COMPLETED));

    assertEquals(1, runs.get());
  }

  @Test
  public void myPackageReplacedNotifiesTheSelfUpdateListeners() throws Exception {
    bindings.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS,
        (injector, ctx) -> (MyPackageUpdatedListener) runs::incrementAndGet);

    send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

    assertEquals(1, runs.get());
  }

  @Test
  public void wakeupIntentRunsItsWorkOnlyWithATokenOfThisApp() throws Exception {
    bindings.bindToSet(BindingKeys.BOOT_LISTENERS_ID,
        (injector, ctx) -> (BootListener) runs::incrementAndGet);

    // A token created by any other uid is refused, so the counter stays at 0; only the next call,
    // with this app's own uid, runs the boot listener once.
    wakeUp(Process.myUid() + 1);
    assertEquals(0, runs.get());

    wakeUp(Process.myUid());
    assertEquals(1, runs.get());
  }

  /** Fires a wakeup of the boot worker whose auth token the given uid created. */
  private void wakeUp(int tokenCreator) throws Exception {
    JobWorker worker = InjectorRegistry.getInstance(BindingKeys.BOOT_COMPLETE_WORKER_ID, app);
    // The auth token sits in the saved intent's pending_intent_bundle, which is where the next
    // lines reach in to change who created it.
    PendingIntent wakeup = worker.createPendingIntent(new Intent(), PendingIntent.FLAG_IMMUTABLE);
    // The system records who created a PendingIntent; the host leaves the uid unset.
    Bundle box = shadowOf(wakeup).getSavedIntent().getBundleExtra("pending_intent_bundle");
    // Only the creator uid of the inner auth token is changed; the outer wakeup is sent as it was
    // created.
    shadowOf((PendingIntent) box.getParcelable("auth_token")).setCreatorUid(tokenCreator);

    wakeup.send();
    // Idling delivers the sent intent on the main looper, and only after that is the work it
    // enqueued in the kept list for runAll.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();
  }

  private void send(Intent broadcast) throws Exception {
    // setPackage limits the broadcast to this app's own receivers.
    app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
    runQueuedWork();
  }

  /** Runs the work queued for JobQueueService, as the system would. */
  private void runQueuedWork() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // The pending job under the default queue id must name JobQueueService before its kept work is
    // run by hand.
    JobInfo job = app.getSystemService(JobScheduler.class)
        .getPendingJob(JobSchedulerId.JOB_QUEUE_DEFAULT.jobId());
    assertEquals(JobQueueService.class.getName(), job.getService().getClassName());
    QueuedWorkScheduler.runAll();
  }
}
