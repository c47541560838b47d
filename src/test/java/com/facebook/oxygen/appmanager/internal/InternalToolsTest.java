/*
 * Tests the older internal tools with Robolectric. The opened helper calls GET_ACTIVITY on the
 * internal provider and unwraps the PendingIntent under "intent" to get the target activity's
 * class name. The first two tests use it to check which screens are handed out, and that a caller
 * with another uid is refused once the internal prefs flag is NO. The other tests build the
 * screens and check what they show: the settings list, the tabbed pager, the updates list filled
 * from the update info store, and the stats dialog after restricted mode is exited with a stub
 * installed.
 */
package com.facebook.oxygen.appmanager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import com.facebook.oxygen.appmanager.internal.main.InternalPreferenceActivity;
import com.facebook.oxygen.appmanager.internal.stats.StatsPreference;
import com.facebook.oxygen.appmanager.internal.ui.InternalMainActivity;
import com.facebook.oxygen.appmanager.internal.ui.PagerTabs;
import com.facebook.oxygen.appmanager.internal.updates.UpdatesFragment;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/** The older internal tools: the settings screen, the two-tab screen and the provider to both. */
@RunWith(RobolectricTestRunner.class)
public class InternalToolsTest {
  /**
   * The internal provider's authority. opened() sends every call here.
   */
  private static final Uri PROVIDER = Uri.parse("content://com.facebook.appmanager.internal");
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void theProviderHandsOutBothScreens() {
    assertEquals(InternalPreferenceActivity.class.getName(), opened("internal-prefs"));
    assertEquals(InternalMainActivity.class.getName(), opened("internal-ui"));
    // A screen name the provider does not hand out is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> opened("device-info"));
  }

  @Test
  public void anotherAppIsServedOnlyWhileTheInternalPrefsFlagIsOn() {
    // Makes the provider see a caller with a different uid and pid. With the flag left at its
    // default, that caller is still served.
    ShadowBinder.setCallingUid(10123);
    ShadowBinder.setCallingPid(4242);
    assertEquals(InternalPreferenceActivity.class.getName(), opened("internal-prefs"));

    FeatureFlags flags =
        (FeatureFlags) ServiceLocator.get(app).getInstance(BindingKeys.FEATURE_FLAGS);
    // Once the flag is forced to NO, the same caller gets a SecurityException.
    flags.setOverride("appmanager_internal_prefs_enabled", TriState.NO);
    assertThrows(SecurityException.class, () -> opened("internal-prefs"));
    // The flag store outlives the test's application.
    flags.clearOverride("appmanager_internal_prefs_enabled");
  }

  @Test
  public void theSettingsScreenShowsItsCategoriesAndTheDeviceId() {
    InternalPreferenceActivity screen =
        Robolectric.buildActivity(InternalPreferenceActivity.class).setup().get();
    ListAdapter items = screen.getListView().getAdapter();
    StringBuilder shown = new StringBuilder();
    // Each adapter item is a Preference. Writing "title: summary" one per line lets a single
    // contains() check search everything on screen.
    for (int i = 0; i < items.getCount(); i++) {
      Preference preference = (Preference) items.getItem(i);
      shown.append(preference.getTitle()).append(": ").append(preference.getSummary()).append('\n');
    }
    String deviceId = (String) ServiceLocator.get(app).getInstance(BindingKeys.DEVICE_ID);
    // The full text is passed as the message, so a failure shows what the screen listed.
    assertTrue(shown.toString(), shown.toString().contains("Device ID: " + deviceId));
    String[] categories = {"Update Engine", "Dogfooder", "Protocol", "Subsystems", "Statistics"};
    for (String category : categories) {
      // Category headers have no summary, so each one prints as "name: null".
      assertTrue(shown.toString(), shown.toString().contains(category + ": null"));
    }
  }

  @Test
  public void aTabTapTurnsThePage() {
    InternalMainActivity screen =
        Robolectric.buildActivity(InternalMainActivity.class).setup().get();
    ViewPager pager = screen.findViewById(R.id.pager);
    PagerTabs tabs = screen.findViewById(R.id.tab_strip);
    // The pager must hold exactly two pages.
    assertEquals(2, pager.getAdapter().getCount());

    // Tabs and separators alternate: the second tab is the third child.
    tabs.getChildAt(2).performClick();
    // Idles the main looper so that work queued by the click runs before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    // Index 1 is the second page.
    assertEquals(1, pager.getCurrentItem());
    assertTrue(tabs.getChildAt(2).isSelected());
    // Once the second page is selected, a PreferenceListFragment is among the activity's
    // fragments.
    assertTrue(screen.getSupportFragmentManager().getFragments().stream()
        .anyMatch(f -> f instanceof PreferenceListFragment));
  }

  @Test
  public void theUpdatesScreenListsTheStoredUpdates() throws Exception {
    UpdateInfoStore store = (UpdateInfoStore) ServiceLocator.get(app).getInstance(BindingKeys.UPDATE_INFO_STORE);
    // Created off the main thread, waiting for approval under the explicit approval policy. The
    // returned id is part of the expected row.
    UpdateInfo update = QueuedWorkScheduler.offMainThread(() -> store.createInfo("com.facebook.katana", 2,
        ImmutableList.of(), ImmutableSet.of(), UpdateInfo.newBuilder().setStateAndTs(UpdateState.WAITING_APPROVAL, 0).setFlow(Flow.UPDATE)
            .withPolicy(Policy.EXPLICIT_APPROVAL).build()));
    // This FragmentHostActivity is the one imported from the devex package.
    FragmentHostActivity screen = Robolectric.buildActivity(FragmentHostActivity.class,
        FragmentHostActivity.createIntent(app, UpdatesFragment.class)).setup().get();
    ListFragment list = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    // The adapter can arrive later, so the loop polls up to 100 rounds of 50 ms.
    for (int i = 0; i < 100 && list.getListAdapter() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // The row format is "<id> <package>: <state> (<flow>, <policy>)".
    assertEquals(update.getUpdateId() + " com.facebook.katana: WAITING_APPROVAL (UPDATE, EXPLICIT_APPROVAL)",
        list.getListAdapter().getItem(0));
  }

  @Test
  public void appStatsShowsTheStatsDialog() throws Exception {
    // Out of restricted mode with a family app's stub installed, the stats read the managed apps table.
    ((RestrictedModeController) ServiceLocator.get(app).getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The stub has version 1, a single signature and the "preloaded-stub" metadata flag.
    PackageInfo stub = new PackageInfo();
    stub.packageName = "com.facebook.katana";
    stub.versionCode = 1;
    stub.signatures = new Signature[] {new Signature("0102")};
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = stub.packageName;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    shadowOf(app.getPackageManager()).installPackage(stub);
    InternalPreferenceActivity screen =
        Robolectric.buildActivity(InternalPreferenceActivity.class).setup().get();

    // The dialog can appear after the click returns, so the loop below polls up to 100 rounds of
    // 50 ms, about five seconds.
    new StatsPreference(screen).performClick(screen.getPreferenceScreen());
    for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    // The dialog's message must contain the quoted key "app_stats".
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\"app_stats\""));
  }

  private String opened(String screen) {
    // The screen name goes as the call's string argument, with no extras.
    Bundle answer = app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", screen, null);
    PendingIntent intent = answer.getParcelable("intent");
    // The shadow keeps the intent wrapped in the PendingIntent, and its component names the target
    // activity.
    return shadowOf(intent).getSavedIntent().getComponent().getClassName();
  }
}
