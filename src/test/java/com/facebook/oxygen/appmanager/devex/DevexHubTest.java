/*
 * Robolectric tests of AboutActivity, the developer settings hub, and of the provider that hands
 * the hub out. Unsigned, the hub shows only the version and origin rows. signAsFamilyBuild gives
 * this app SignatureSets.NEW_SIGNATURE, reruns signature detection and installs a stub package
 * with the same key under uid 10123; after that the full hub appears. Tests read the preference
 * list through its adapter, click rows by position, and poll the main looper for results from
 * background work. The last test calls the provider's GET_ACTIVITY method as the stub's uid and
 * then as an unrelated app.
 */
package com.facebook.oxygen.appmanager.devex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.facebook.R;
import com.facebook.oxygen.appmanager.build.SignatureTypeDetector;
import com.facebook.oxygen.appmanager.devex.ui.about.AboutActivity;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalListFragment;
import com.facebook.oxygen.common.signatures.SignatureSets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/** The dev settings hub opens fully only for the family's signed build with its redirect stub. */
@RunWith(RobolectricTestRunner.class)
public class DevexHubTest {
  /**
   * Authority of the provider that the redirect stub calls to get a pending intent.
   */
  private static final Uri PROVIDER = Uri.parse("content://com.facebook.appmanager.internalprefs");
  private static final String REDIRECT = "com.facebook.appmanager.redirect";

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  /** Signs this app as the family's build and installs the redirect stub with the same key. */
  private void signAsFamilyBuild() {
    Signature family = SignatureSets.NEW_SIGNATURE;
    // Overwrites the package manager's own record of this app's signatures, so later lookups see
    // the family key.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signatures = new Signature[] {family};
    // Runs after the signature change so that detection sees the new key.
    SignatureTypeDetector.detectSignatureType(app);
    PackageInfo stub = new PackageInfo();
    stub.packageName = REDIRECT;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = REDIRECT;
    // A fixed uid, so the provider test can pose as this caller with
    // ShadowBinder.setCallingUid(10123).
    stub.applicationInfo.uid = 10123;
    stub.signatures = new Signature[] {family};
    shadowOf(app.getPackageManager()).installPackage(stub);
    // Maps uid 10123 back to the stub's package name for caller lookups.
    shadowOf(app.getPackageManager()).setPackagesForUid(10123, REDIRECT);
  }

  /**
   * Renders each adapter item as "title: summary" on its own line, e.g. "Origin: SIDELOADED", and
   * the result also serves as the assertion message. Every item is cast to Preference.
   */
  private static String titles(ListView list) {
    StringBuilder sb = new StringBuilder();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Preference preference = (Preference) adapter.getItem(i);
      sb.append(preference.getTitle()).append(": ").append(preference.getSummary()).append('\n');
    }
    return sb.toString();
  }

  /**
   * Matches the exact title with contentEquals, since titles are CharSequences. A missing title
   * fails with the whole list for context.
   */
  private static int position(ListView list, String title) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (title.contentEquals(((Preference) list.getAdapter().getItem(i)).getTitle())) {
        return i;
      }
    }
    throw new AssertionError(title + " not in\n" + titles(list));
  }

  @Test
  public void unsignedBuildShowsOnlyVersionAndOrigin() {
    AboutActivity hub = Robolectric.buildActivity(AboutActivity.class).setup().get();
    String shown = titles(hub.getListView());
    // With the default test signature, the origin reads SIDELOADED and the Update Engine section
    // is absent.
    assertTrue(shown, shown.contains("Origin: SIDELOADED"));
    assertFalse(shown, shown.contains("Update Engine"));
  }

  @Test
  public void familyBuildShowsTheHubAndStoresAToggle() throws Exception {
    signAsFamilyBuild();
    AboutActivity hub = Robolectric.buildActivity(AboutActivity.class).setup().get();
    ListView list = hub.getListView();
    String shown = titles(list);
    assertTrue(shown, shown.contains("Update Engine"));
    assertTrue(shown, shown.contains("Check Consistency"));

    int tracing = position(list, "Force Release Query Tracing");
    // The position is passed as both position and id, so the list handles the click like a user's
    // tap.
    list.performItemClick(null, tracing, tracing);
    // Lets the work posted by the click run before the checkbox state is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(((CheckBoxPreference) list.getAdapter().getItem(tracing)).isChecked());
    // The toggle must also be written to the hub's shared preferences under this key, not only
    // shown as checked.
    assertTrue(hub.getPreferenceManager().getSharedPreferences()
        .getBoolean("/oxygen/app_manager/debug/force_release_filter_debugging", false));

    // The consistency check runs in the background and then says so.
    int consistency = position(list, "Check Consistency");
    list.performItemClick(null, consistency, consistency);
    Preference check = (Preference) list.getAdapter().getItem(consistency);
    // Polls up to 300 times with 50 ms sleeps, about 15 seconds, until the summary mentions
    // "checked". String.valueOf turns a null summary into "null" instead of throwing.
    for (int i = 0; i < 300 && !String.valueOf(check.getSummary()).contains("checked"); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertEquals("Consistency checked for all current updates.", check.getSummary());
  }

  @Test
  public void aDebugBuildsJournalEntryOpensTheJournalList() {
    signAsFamilyBuild();
    // Marks the app debuggable before the hub is built, so its More... screen is built for a debug
    // app.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    AboutActivity hub = Robolectric.buildActivity(AboutActivity.class).setup().get();
    ListView list = hub.getListView();
    PreferenceScreen more = (PreferenceScreen) list.getAdapter().getItem(position(list, "More..."));
    Intent opened = null;
    for (int i = 0; i < more.getPreferenceCount(); i++) {
      // If several entries are titled Journal, the last one's intent is kept.
      if ("Journal".contentEquals(more.getPreference(i).getTitle())) {
        opened = more.getPreference(i).getIntent();
      }
    }

    // The entry's intent must open the fragment host with a JournalListFragment in its container.
    FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, opened).setup().get();
    assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
        instanceof JournalListFragment);
  }

  @Test
  public void redirectStubGetsAPendingIntentToTheHub() {
    signAsFamilyBuild();
    // Poses as the stub: uid 10123 maps to the redirect package, which carries the family key. The
    // pid value is arbitrary.
    ShadowBinder.setCallingUid(10123);
    ShadowBinder.setCallingPid(4242);
    Bundle answer = app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", null, null);
    PendingIntent intent = answer.getParcelable("intent");
    assertNotNull(intent);
    // The intent saved in the pending intent must open the hub itself.
    Intent opened = shadowOf(intent).getSavedIntent();
    assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());

    // Another app is refused.
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.other";
    other.applicationInfo = new ApplicationInfo();
    // A key other than the family's, for a package mapped to uid 10124 below.
    other.signatures = new Signature[] {new Signature("0102")};
    shadowOf(app.getPackageManager()).installPackage(other);
    shadowOf(app.getPackageManager()).setPackagesForUid(10124, "com.example.other");
    ShadowBinder.setCallingUid(10124);
    try {
      app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", null, null);
      // Reached only if the call returns instead of throwing SecurityException.
      throw new AssertionError("own uid was let through");
    } catch (SecurityException expected) {
      // The caller's signature is checked first.
    }
  }
}
