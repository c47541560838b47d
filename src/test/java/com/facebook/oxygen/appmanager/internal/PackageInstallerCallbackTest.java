/*
 * Sends an "install" broadcast to this app's package with a status extra and a package-name extra,
 * then runs the main looper so the debug receiver handles it. The test then searches ShadowLog for
 * the receiver's callback line and for a "key = value" line for the package name.
 */
package com.facebook.oxygen.appmanager.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import start.Start;

/** The debug receiver logs each installer callback with its extras. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerCallbackTest {

  @Test
  public void anInstallCallbackIsLoggedWithItsExtras() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);

    // setPackage makes the broadcast explicit, so this app's receiver gets it.
    app.sendBroadcast(new Intent("install").setPackage(app.getPackageName())
        .putExtra("android.content.pm.extra.STATUS", 0)
        .putExtra("android.content.pm.extra.PACKAGE_NAME", "com.example.app"));
    // Broadcasts are delivered on the main looper, so idling runs onReceive.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(logged("Received callback from installer: install"));
    assertTrue(logged("android.content.pm.extra.PACKAGE_NAME = com.example.app"));
  }

  private static boolean logged(String text) {
    // Entries with a null message are skipped. A match anywhere in any entry's message counts,
    // whatever its tag.
    return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
  }
}
