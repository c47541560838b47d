/*
 * Robolectric tests of the clear-data broadcast. send() broadcasts it with a package name as the
 * appName extra, idles the main looper so the receiver runs, and returns the first service the
 * receiver started. The first test then runs that service by hand and checks that the shadow
 * activity manager recorded user data as cleared.
 */
package com.facebook.oxygen.appmanager.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Clearing this app's data on request: DataClearReceiver hands over to DataClearService. */
@RunWith(RobolectricTestRunner.class)
public class DataClearTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Blocks until Start reports the app initialized, so each test begins from the same started
    // app.
    Start.awaitInit(app);
  }

  private Intent send(String appName) {
    app.sendBroadcast(new Intent("com.facebook.appmanager.cleardata").putExtra("appName", appName));
    // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
    // started-service queue is read. The queue yields null when nothing was started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  @Test
  public void ownPackageStartsTheServiceWhichClearsTheData() {
    Intent started = send(app.getPackageName());
    assertEquals(DataClearService.class.getName(), started.getComponent().getClassName());

    DataClearService service = Robolectric.buildService(DataClearService.class, started).create().get();
    // Building the service only creates it and does not deliver the intent, so onHandleIntent is
    // called directly.
    service.onHandleIntent(started);

    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    assertTrue(shadowOf(am).isApplicationUserDataCleared());
  }

  @Test
  public void anotherAppNameIsIgnored() {
    // A name other than this app's package must start no service at all.
    assertNull(send("com.example.other"));
  }
}
