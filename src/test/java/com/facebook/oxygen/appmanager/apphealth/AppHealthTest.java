/*
 * Sends battery broadcasts to the booted app and checks that the injected BatteryStatsReader
 * reports the level as a fraction of the scale and follows each new broadcast.
 */
package com.facebook.oxygen.appmanager.apphealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.apphealth.battery.BatteryStatsReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Battery stats for app health. */
@RunWith(RobolectricTestRunner.class)
public class AppHealthTest {
  private Application app;

  private void battery(int level) {
    // The scale is fixed at 100, so a level of 45 must read as 45 / 100 = 0.45.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // Idling the main looper delivers the broadcast before the reader is asked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void batteryLevelFollowsTheBatteryBroadcasts() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    BatteryStatsReader reader = InjectorRegistry.getInstance(BindingKeys.BATTERY_STATS_READER, app);
    battery(45);
    assertEquals(0.45f, reader.getBatteryLevel(), 0.001f);

    // The new sticky broadcast replaces the first one; the reader must now give 20 / 100 = 0.20.
    battery(20);

    assertEquals(0.20f, reader.getBatteryLevel(), 0.001f);
  }
}
