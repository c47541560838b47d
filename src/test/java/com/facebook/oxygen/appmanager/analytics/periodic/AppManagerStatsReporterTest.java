package com.facebook.oxygen.appmanager.analytics.periodic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.InjectorHolder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.analytics.ResultListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The periodic stats report and the device info screen's stats, through the app's wiring. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerStatsReporterTest {
  private final List<EventBuilder> logged = new CopyOnWriteArrayList<>();
  private AppManagerStatsReporter reporter;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // A listener that sees each analytics event, added to the running app's binding table.
    ((BindingTable) ((InjectorHolder) app).getInjector().getFactory())
        .bindToSet(BindingKeys.LISTENERS_ID, (i, c) -> (ResultListener) logged::add);
    // A family app that this app manager does not manage, disabled by the user.
    PackageInfo katana = new PackageInfo();
    katana.packageName = "com.facebook.katana";
    katana.versionCode = 300;
    katana.applicationInfo = new ApplicationInfo();
    katana.applicationInfo.packageName = katana.packageName;
    katana.applicationInfo.enabled = false;
    shadowOf(app.getPackageManager()).installPackage(katana);
    reporter = InjectorRegistry.getInstance(BindingKeys.APP_MANAGER_STATS_REPORTER, app);
  }

  @Test
  public void reportLogsEverySectionAndTheDeviceInfoScreenGetsASubset() throws Exception {
    // The device info screen's stats: a few sections, not logged by the reporter.
    JSONObject collected = new JSONObject(reporter.collectStats().toString());
    assertTrue(collected.has("app_stats") && collected.has("telephony_stats"));
    assertFalse(collected.has("not_managed_first_party_apps"));
    logged.clear();

    reporter.report();

    assertEquals(1, logged.size());
    JSONObject stats = new JSONObject(logged.get(0).getParams().toString());
    assertEquals(Build.VERSION.SDK_INT, stats.getJSONObject("device_stats").getInt("android_os"));
    // A disabled app is logged with its version code negated.
    assertEquals(-300, stats.getJSONObject("not_managed_first_party_apps").getInt("com.facebook.katana"));
    assertEquals("null", stats.getJSONObject("partner_stats").getString("partner_id"));
    assertFalse(stats.getJSONObject("soft_restricted_mode").getBoolean("enable_state"));
    // The installer and the services app are not on the device.
    assertEquals("not_installed", stats.getJSONObject("app_stats").getString("in_vn"));
    assertEquals("not_installed", stats.getJSONObject("app_stats").getString("fbs_vn"));
  }
}
