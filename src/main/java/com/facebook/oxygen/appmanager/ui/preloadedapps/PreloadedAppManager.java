/*
 * Builds, on each request, a map of the first-party apps found preinstalled on the device by
 * joining the package list with the first-party store's known names. For each match it makes a new
 * PreloadedApp with the package's signature hash and marks it preload. Names and icons come from
 * KNOWN_APPS, or are zeros when the package is not listed. Branding comes from BRANDS.
 * getPreloadedApp repeats the whole scan for one package, while getApp only consults the fixed
 * table.
 */
package com.facebook.oxygen.appmanager.ui.preloadedapps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.ResourceIds.DrawableRes;
import com.facebook.ResourceIds.MipmapRes;
import com.facebook.ResourceIds.StringRes;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** The preinstalled first-party apps of this device, by package name. */
public class PreloadedAppManager {
  /** The family apps this app manager installs, with their names and icons. */
  private static final ImmutableMap<String, PreloadedApp> KNOWN_APPS =
      ImmutableMap.<String, PreloadedApp>builder()
          .put("com.facebook.katana", known("com.facebook.katana",
              StringRes.fb4a_app_name, MipmapRes.fb4a_icon, DrawableRes.fb4a_notification_icon))
          .put("com.facebook.lite", known("com.facebook.lite",
              StringRes.fblite_app_name, MipmapRes.fblite_icon, DrawableRes.fblite_icon))
          .put("com.facebook.orca", known("com.facebook.orca", StringRes.messenger_app_name,
              MipmapRes.messenger_icon, DrawableRes.messenger_notification_icon))
          .put("com.facebook.mlite", known("com.facebook.mlite",
              StringRes.mlite_app_name, MipmapRes.mlite_icon, DrawableRes.mlite_notification_icon))
          .put("com.facebook.pages.app", known("com.facebook.pages.app",
              StringRes.__external__pagesmanager_app_name, MipmapRes.pagesmanager_icon,
              DrawableRes.pagesmanager_notification_icon))
          .put("com.instagram.android", known("com.instagram.android",
              StringRes.instagram_app_name, MipmapRes.instagram_icon,
              DrawableRes.instagram_notification_icon))
          .put("com.instagram.lite", known("com.instagram.lite",
              StringRes.iglite_app_name, MipmapRes.iglite_icon, DrawableRes.ig_new_logo))
          .put("com.whatsapp", known("com.whatsapp", StringRes.whatsapp_app_name,
              MipmapRes.whatsapp_icon, DrawableRes.whatsapp_notification_icon))
          .build();

  /** The branding of each family app's install screens; others look like the first. */
  private static final ImmutableMap<String, BrandConfig> BRANDS =
      ImmutableMap.<String, BrandConfig>builder()
          .put("com.facebook.katana", BrandConfigs.FACEBOOK)
          .put("com.facebook.lite", BrandConfigs.FBLITE)
          .put("com.facebook.orca", BrandConfigs.MESSENGER)
          .put("com.facebook.mlite", BrandConfigs.MLITE)
          .put("com.facebook.pages.app", BrandConfigs.FACEBOOK_COMPACT)
          .put("com.instagram.android", BrandConfigs.INSTAGRAM)
          .put("com.instagram.lite", BrandConfigs.INSTAGRAM_LITE)
          .put("com.whatsapp", BrandConfigs.WHATSAPP)
          .build();

  /**
   * Both providers are read through get() each time they are needed, rather than held as
   * instances.
   */
  private final Provider<FirstPartyAppStore> firstPartyApps;
  private final Provider<PackageEnumerator> packageEnumerator;

  /**
   * This is the factory in the injector's form; the second argument is ignored.
   */
  public static final PreloadedAppManager create(InjectionContext injector, Object unused) {
    return new PreloadedAppManager(injector);
  }

  public PreloadedAppManager(InjectionContext injector) {
    firstPartyApps = InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, injector);
    packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injector);
  }

  public Map<String, PreloadedApp> getPreloadedApps() {
    // Each call makes a new map and new PreloadedApp objects, so callers can change them without
    // touching KNOWN_APPS.
    Map<String, PreloadedApp> apps = new HashMap<>();
    // Known by name only: a stub is preloaded before the user leaves restricted mode, which its
    // install screen is where the user does.
    for (PackageInfo info : packageEnumerator.get().getFilteredPackages(
        PackageEnumerator.PackageFilter.INCLUDE_ALL, PackageManager.GET_META_DATA)) {
      // Both tests must pass: the package is listed by the first-party store and it is
      // preinstalled. firstPartyApps.get() is asked again for each package.
      if (firstPartyApps.get().getKnownPackageNames().contains(info.packageName)
          && packageEnumerator.get().isPreinstalled(info)) {
        // KNOWN_APPS entries are templates only and their signature is null, so a copy is built
        // with the hash of the installed package.
        PreloadedApp known = KNOWN_APPS.get(info.packageName);
        // A first-party package missing from KNOWN_APPS still appears, with 0 for its name and
        // icon resource ids.
        PreloadedApp app = known == null
            ? new PreloadedApp(info.packageName, packageEnumerator.get().getSignatureHash(info.packageName))
            : new PreloadedApp(info.packageName,
                packageEnumerator.get().getSignatureHash(info.packageName),
                known.nameResId, known.iconResId, known.smallIconResId);
        app.preload = true;
        // An unlisted package gets the Facebook branding, which is also PreloadedApp's own
        // default.
        app.brandConfig = BRANDS.getOrDefault(info.packageName, BrandConfigs.FACEBOOK);
        // The map is keyed by package name, so there is one entry per package even if the
        // enumerator lists it twice.
        apps.put(info.packageName, app);
      }
    }
    return apps;
  }

  @Nullable
  public PreloadedApp getPreloadedApp(String packageName) {
    // Runs the full scan for a single lookup. Returns null when the package is not a preinstalled
    // first-party app.
    return getPreloadedApps().get(packageName);
  }

  /** The known family app of this package, installed or not, or null. */
  @Nullable
  public PreloadedApp getApp(String packageName) {
    // The shared template itself is returned, with a null signature and preload false. Changing
    // its public fields changes it for every later caller.
    return KNOWN_APPS.get(packageName);
  }

  /**
   * Builds a KNOWN_APPS template with no signature, since it names no installed package.
   */
  private static PreloadedApp known(String packageName, int nameRes, int iconRes, int smallIconRes) {
    return new PreloadedApp(packageName, null, nameRes, iconRes, smallIconRes);
  }
}
