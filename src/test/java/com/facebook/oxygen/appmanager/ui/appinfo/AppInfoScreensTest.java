/*
 * Drives the app info activity and the trusted-caller redirect through the started app, faking
 * installed packages with the shadow package manager. install records a package with a single
 * signature and also sets its SigningInfo. The app's own package is already installed, so only its
 * signing info is replaced. Tests cover the error page for an unknown package, family app details
 * with the other-apps section switched by a gatekeeper override, a back stack that leads settings
 * to the first app, and a redirect that starts app info for a caller signed like this app and
 * refuses one signed otherwise.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import start.Start;

/** The app info screen and its entry for other apps, run through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoScreensTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void anUnknownPackageShowsTheErrorPage() {
    AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class,
        new Intent().putExtra("package_name", "com.example.none")).setup().get();
    // firstText reads the first child of the first page in the fragment frame.
    assertEquals("Something went wrong", firstText(activity));
    // getCreatedFromResId shows that the back arrow's drawable was loaded from nav_arrow_left.
    assertEquals(R.drawable.nav_arrow_left, shadowOf(((ImageView) activity.findViewById(
        R.id.app_info_back_arrow)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void aFamilyAppShowsItsDetailsAndItsListButtonListsTheFamilyApps() throws Exception {
    install("com.facebook.katana", SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next());
    // Listed once the user left restricted mode, as the family's preloaded stub.
    ((RestrictedModeController) InjectorRegistry.getInstance(
        BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The installed record is edited in place, so later lookups see version code 1 and the
    // preloaded-stub flag.
    PackageInfo stub =
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.facebook.katana");
    stub.versionCode = 1;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    FeatureFlags gatekeepers = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    RecyclerView others = null;
    // NO runs before YES, so after the loop others holds the YES run's list for the final check.
    for (TriState othersList : new TriState[] {TriState.NO, TriState.YES}) {
      // The override is set before the activity is built, so the screen built next reads the new
      // value.
      gatekeepers.setOverride("appmanager_app_info_others_list_gk", othersList);
      AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class,
          new Intent().putExtra("package_name", "com.facebook.katana")).setup().get();
      assertEquals("com.facebook.katana",
          ((TextView) activity.findViewById(R.id.app_name)).getText().toString());

      activity.findViewById(R.id.app_list_button).performClick();
      // Not installed through this app: it is among the other family apps, a section shown only
      // with its gatekeeper on.
      TextView othersTitle = activity.findViewById(R.id.app_info_other_apps_list_title);
      others = activity.findViewById(R.id.other_apps_recycler_view);
      // Frames run as on a device, so the lists are bound to a screen already laid out.
      for (int i = 0; i < 500 && (othersTitle.length() == 0 || others.getChildCount() == 0
          && othersList == TriState.YES); i++) {
        Thread.sleep(10);
        // idleFor advances the clock as well as running queued work, so time-based frame callbacks
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      }
      // The section is VISIBLE with the gatekeeper at YES and GONE at NO.
      assertEquals(othersList == TriState.YES ? View.VISIBLE : View.GONE, others.getVisibility());
      // The title always follows the list's visibility.
      assertEquals(others.getVisibility(), othersTitle.getVisibility());
    }
    // The first row is katana itself, which is listed among the other family apps.
    assertEquals("com.facebook.katana", ((TextView) others.getChildAt(0)
        .findViewById(R.id.item_app_name)).getText().toString());
  }

  @Test
  public void backOnTheFirstAppsDetailsOpensThatAppsSettings() {
    Signature family = SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next();
    install("com.facebook.katana", family);
    install("com.facebook.orca", family);
    AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class,
        new Intent().putExtra("package_name", "com.facebook.katana")).setup().get();

    // Another app picked from the list, then back to the first app's details.
    activity.onPackageSelected("com.facebook.orca");
    // Popping synchronously returns to katana's details before the settings icon is clicked.
    activity.getSupportFragmentManager().popBackStackImmediate();
    activity.findViewById(R.id.app_info_settings_icon).performClick();

    Fragment settings = activity.getSupportFragmentManager()
        .findFragmentByTag(AppInfoActivity.APP_INFO_UPDATE_PREF_FRAGMENT_TAG);
    // The settings fragment receives katana's PackageInfo, not the package selected from the list.
    assertEquals("com.facebook.katana",
        ((PackageInfo) settings.requireArguments().getParcelable("package_info")).packageName);
  }

  @Test
  public void aTrustedCallersRedirectClosesOnceTheAppInfoIsOpened() {
    // An arbitrary signature shared by this app and the trusted caller.
    Signature ours = new Signature("0a0b0c");
    // This app's package is already installed, so install only gives it this signing info.
    install(app.getPackageName(), ours);
    install("com.example.trusted", ours);

    TrustedCallerAppInfoRedirectActivity redirect = redirectFrom("com.example.trusted");
    assertEquals(AppInfoActivity.class.getName(),
        shadowOf(redirect).getNextStartedActivity().getComponent().getClassName());
    assertTrue(redirect.isFinishing());
  }

  @Test
  public void aCallerSignedLikeThisAppIsRedirectedAndAnotherIsRefused() {
    Signature ours = new Signature("0a0b0c");
    install(app.getPackageName(), ours);
    install("com.example.trusted", ours);
    install("com.example.other", new Signature("0d0e0f"));

    Intent started = shadowOf(redirectFrom("com.example.trusted")).getNextStartedActivity();
    assertEquals(AppInfoActivity.class.getName(), started.getComponent().getClassName());
    // The started intent carries the redirect's own package_name extra, not the caller's package.
    assertEquals("com.example.app", started.getStringExtra("package_name"));

    TrustedCallerAppInfoRedirectActivity refused = redirectFrom("com.example.other");
    // A refused caller still finishes the redirect; it just starts nothing.
    assertTrue(refused.isFinishing());
    assertNull(shadowOf(refused).getNextStartedActivity());
  }

  private TrustedCallerAppInfoRedirectActivity redirectFrom(String caller) {
    ActivityController<TrustedCallerAppInfoRedirectActivity> controller =
        Robolectric.buildActivity(TrustedCallerAppInfoRedirectActivity.class,
            new Intent().putExtra("package_name", "com.example.app"));
    // The calling package is set on the shadow before create, the only lifecycle step run, so it
    // is in place when create's outcome is checked.
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.create().get();
  }

  private static String firstText(AppInfoActivity activity) {
    android.view.ViewGroup frame = activity.findViewById(R.id.app_info_fragment_frame);
    android.view.ViewGroup page = (android.view.ViewGroup) frame.getChildAt(0);
    // This assumes the first child of the frame is a page and that the page's first child is a
    // TextView; the casts fail otherwise.
    return ((TextView) page.getChildAt(0)).getText().toString();
  }

  private void install(String packageName, Signature signature) {
    if (!packageName.equals(app.getPackageName())) {
      PackageInfo info = new PackageInfo();
      info.packageName = packageName;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = packageName;
      info.signatures = new Signature[] {signature};
      // The signature goes into both the signatures array and the signing info below.
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    SigningInfo signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signature});
    // The installed record is edited in place, so any later lookup of the package returns this
    // signing info.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo =
        signingInfo;
  }
}
