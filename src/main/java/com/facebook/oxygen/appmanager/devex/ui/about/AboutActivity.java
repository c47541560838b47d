/*
 * Builds an empty preference screen in code and hands it to the visibility gate, whose callback
 * fills it with either the full About preferences or just a version row and an origin row. The
 * injected dependencies are lazy providers, so nothing is resolved until a lifecycle method first
 * calls get(). Each resume starts a background stub-signature check. Destroy detaches the banner
 * helper that the gate's success path attaches.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.RestrictedModeBanner;
import com.facebook.oxygen.common.activity.AuditedPreferenceActivity;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

/**
 * About Screen activity.
 */
public class AboutActivity extends AuditedPreferenceActivity {
  private final Provider<AboutInfoLoader> aboutInfoLoader =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ABOUT_INFO_LOADER_ID, this);

  private final Provider<InternalPrefsVisibilityGate> deviceInfoGate =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.INTERNAL_PREFS_VISIBILITY_GATE_ID, this);

  private final Provider<PackageManager> packageManager = InjectorRegistry.getLazy(
      BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Provider<PackageEnumerator> packageEnumerator =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);

  /**
   * Package-private so AboutVisibilityCallback can reach it when the gate reports success.
   */
  final Provider<AboutPreferences> uploadPreference =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.ABOUT_PREFERENCES_ID, this);

  final Provider<RestrictedModeBanner> lifecycleHelper =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVEX_LIFECYCLE_HELPER_ID);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final PreferenceScreen preferenceScreen =
        getPreferenceManager().createPreferenceScreen(this);

    // The screen is installed before the gate runs, so rows the callback adds later show up on the
    // screen that is already displayed.
    setPreferenceScreen(preferenceScreen);
    deviceInfoGate.get().runChecks(
        this, new AboutVisibilityCallback(this, preferenceScreen));
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs on every resume, not only on create, so each return to this screen queues another stub
    // check and analytics event.
    aboutInfoLoader.get().refreshStubStatus();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with the attach call made in AboutVisibilityCallback.onSuccess.
    lifecycleHelper.get().detach();
  }

  /**
   * Builds the row but does not add it; the caller adds it to the screen. For example, versionName
   * "1.2", freeBuild 7 and versionCode 42 give the summary "1.2.7 (42)". If this app's own package
   * lookup fails, the summary is "N/A".
   */
  final Preference addVersionPreference(int freeBuild) {
    Preference p = new Preference(this);
    p.setTitle("Version: ");
    try {
      PackageInfo pi =
          packageManager.get().getPackageInfo(getPackageName(), 0);

      p.setSummary(pi.versionName + "." + freeBuild + " (" + pi.versionCode +
                   ")");
    } catch (PackageManager.NameNotFoundException e) {
      p.setSummary("N/A");
    }

    return p;
  }

  final Preference addOriginPreference() {
    Preference p = new Preference(this);
    p.setTitle("Origin");

    try {
      PackageInfo pi =
          packageManager.get().getPackageInfo(getPackageName(), 0);
      // The PRELOADED or SIDELOADED label depends only on the enumerator's isPreinstalled check
      // for this app's own package.
      if (packageEnumerator.get().isPreinstalled(pi)) {
        p.setSummary("PRELOADED");
      } else {
        p.setSummary("SIDELOADED");
      }
    } catch (PackageManager.NameNotFoundException e) {
      p.setSummary("N/A");
    }

    return p;
  }
}
