/*
 * Creates a QUEUED_INSTALL record for a registered package and an INSTALLING record for another
 * package. It then commits SUCCESS on the installing record and runs all queued work. The held
 * record must then have left QUEUED_INSTALL. Every store call goes through
 * QueuedWorkScheduler.offMainThread.
 */
package com.facebook.oxygen.appmanager.update.installqueue;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/** An install held in the queue behind another moves on when the other ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class})
public class InstallQueueTest {

  @Test
  public void anInstallEndingStartsTheInstallHeldBehindIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    PackageInfo held = new PackageInfo();
    held.packageName = "com.example.held";
    held.versionCode = 1;
    // Only the held package is registered; com.example.running never is.
    shadowOf(app.getPackageManager()).installPackage(held);
    long queued = QueuedWorkScheduler.offMainThread(() -> create(store, held.packageName, UpdateState.QUEUED_INSTALL));
    long running = QueuedWorkScheduler.offMainThread(() -> create(store, "com.example.running", UpdateState.INSTALLING));

    QueuedWorkScheduler.offMainThread(() -> {
      // Ending the running install is the only trigger; no service request is sent.
      store.get(running).get().newEditor().setState(UpdateState.SUCCESS).commit();
      return null;
    });
    // Runs the work that ending the install enqueued.
    QueuedWorkScheduler.runAll();

    // Only checks that the held record left the queue state, not which state it reached.
    assertNotEquals(UpdateState.QUEUED_INSTALL,
        QueuedWorkScheduler.offMainThread(() -> store.get(queued).get().getState()));
  }

  // Every record is created at revision 2 with the UPDATE flow and SILENT policy.
  private static long create(UpdateInfoStore store, String packageName, UpdateState state) {
    return store.createInfo(packageName, 2, ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder()
            .setStateAndTs(state, System.currentTimeMillis())
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.SILENT)
            .build()).getUpdateId();
  }
}
