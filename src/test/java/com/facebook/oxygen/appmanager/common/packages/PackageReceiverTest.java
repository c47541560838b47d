/*
 * Sends package broadcasts straight to PackageReceiver and reads what it queued through the
 * QueuedWorkScheduler shadow. An install must become a package_event item carrying the package
 * name, and a self update must become my_package_updated. An event with no package, or an add that
 * is part of a replace, queues nothing. Each test starts from an empty work list, cleared after
 * init.
 */
package com.facebook.oxygen.appmanager.common.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/** Package broadcasts reach the update engine as work for its service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class PackageReceiverTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // The shadow's work list is shared with the code that queues to it, so it is locked while it
    // is cleared; clearing drops the items queued during init.
    synchronized (QueuedWorkScheduler.work) {
      QueuedWorkScheduler.work.clear();
    }
  }

  private void send(Intent broadcast) {
    // The explicit component delivers the broadcast to PackageReceiver alone.
    app.sendBroadcast(broadcast.setComponent(new ComponentName(app, PackageReceiver.class)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The update engine's queued work: action, and package for package events. */
  private List<String> updateWork() {
    List<String> work = new ArrayList<>();
    synchronized (QueuedWorkScheduler.work) {
      for (JobWorkItem item : QueuedWorkScheduler.work) {
        Intent intent = item.getIntent();
        // Only the update engine's two actions are kept; any other queued work is ignored.
        if ("package_event".equals(intent.getAction()) || "my_package_updated".equals(intent.getAction())) {
          String packageName = intent.getStringExtra("package_name");
          // For example, the action package_event with the extra com.example.app becomes
          // "package_event:com.example.app", and an intent without the extra gives just its
          // action.
          work.add(intent.getAction() + (packageName == null ? "" : ":" + packageName));
        }
      }
    }
    return work;
  }

  @Test
  public void installAndSelfUpdateAreHandedToTheUpdateEngine() {
    send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
    send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

    // The expected order is the order in which the broadcasts were sent.
    assertEquals(List.of("package_event:com.example.app", "my_package_updated"), updateWork());
  }

  @Test
  public void eventWithoutPackageOrPartOfAReplaceIsDropped() {
    // With no package: data URI, the removal names no package.
    send(new Intent(Intent.ACTION_PACKAGE_REMOVED));
    // EXTRA_REPLACING true marks this add as half of a replace.
    send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"))
        .putExtra(Intent.EXTRA_REPLACING, true));

    assertTrue(updateWork().isEmpty());
  }
}
