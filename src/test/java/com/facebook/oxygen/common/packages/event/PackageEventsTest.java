/*
 * Verifies that fused package listeners hear each install or removal exactly once, although a
 * package broadcast reaches both a manifest-declared and a registered receiver. Setup clears the
 * kept job work, waits for the app to start and binds a Recorder into the fused listener set. The
 * send helper broadcasts the intent and calls each manifest receiver the package manager resolves.
 * It then idles the main looper and runs the queued work.
 */
package com.facebook.oxygen.common.packages.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;
import com.facebook.oxygen.common.packages.event.manifest.ManifestPackageEventReceiver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * A package broadcast reaches both the manifest and the registered receiver; the fused gate lets
 * each event through one of them only, so fused listeners hear it once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class PackageEventsTest {
  /**
   * Synchronized because QueuedWorkScheduler runs listener callbacks on a worker thread while the
   * test thread reads the list.
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private Application app;

  @Before
  public void setUp() throws Exception {
    QueuedWorkScheduler.work.clear();
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((BindingTable) ServiceLocator.get(app).getFactory()).bindToSet(
        BindingKeys.fusedPackageListenerSet, (injector, ctx) -> new Recorder());
  }

  @Test
  public void installAndRemovalReachFusedListenersOnce() throws Exception {
    send(Intent.ACTION_PACKAGE_ADDED);
    send(Intent.ACTION_PACKAGE_FULLY_REMOVED);

    // The exact two-element list shows that neither event was doubled and that no update or change
    // callback fired.
    assertEquals(Arrays.asList("installed com.example.app", "deleted com.example.app"), events);
  }

  @Test
  public void appsTargetingNougatTakeInstallsFromTheManifestReceiver() throws Exception {
    // With the target set to N, the manifest receiver alone is called directly, and it must still
    // produce exactly one install event.
    app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
    Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app"));

    new ManifestPackageEventReceiver().onReceive(app, intent);
    // runAll runs whatever work the manifest receiver enqueued.
    QueuedWorkScheduler.runAll();

    assertEquals(Arrays.asList("installed com.example.app"), events);
  }

  private void send(String action) throws Exception {
    Intent intent = new Intent(action, Uri.parse("package:com.example.app"));
    app.sendBroadcast(intent);
    // The host leaves the <data> of manifest filters out, so it delivers to the manifest receivers
    // that the package manager resolves, as the system would.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
          .onReceive(app, intent);
    }
    // Idling comes after both deliveries, so the registered receiver's callback and the manifest
    // receivers' enqueues have all happened before runAll.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();
  }

  /**
   * Each callback is recorded as its verb and package, so the order and count of events can be
   * compared as plain strings.
   */
  private class Recorder implements FusedPackageListener {
    @Override
    public void onPackageInstalled2(String pkg) {
      events.add("installed " + pkg);
    }

    @Override
    public void onPackageUpdated2(String pkg) {
      events.add("updated " + pkg);
    }

    @Override
    public void onPackageDeleted2(String pkg) {
      events.add("deleted " + pkg);
    }

    @Override
    public void onPackageChanged2(String pkg) {
      events.add("changed " + pkg);
    }
  }
}
