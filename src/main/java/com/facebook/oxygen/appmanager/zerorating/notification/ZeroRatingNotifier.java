/*
 * Posts and cancels the per-package upsell notifications for preloaded stub apps. For each name,
 * notifyInstalledPackages and notifyUpdatedPackages load the PackageInfo and keep only enabled
 * preloaded stubs that the preloaded app manager knows. They post a notification from the zero
 * rate or wifi factory under PendingNotifications' tag and id, mark it shown in shared
 * preferences, and log a display event if it is sampled. The two paths share the zero rate shown
 * flag: once the install path sets it, the update path skips that package. cancelNotification
 * removes whatever notification that tag and id name.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.notifications.NotificationPaths;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

public class ZeroRatingNotifier {

  private final Provider<NotificationManager> notificationManager;
  private final Provider<AnalyticsLogger> analytics;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageManager> packageManager;
  private final Provider<PreloadedAppManager> preloadedAppsRegistry;
  private final Provider<SharedPreferences> sharedPreferences;

  private final Provider<ZeroRateUpsellNotificationFactory> zeroRateNotificationBuilder;
  private final Provider<WifiUpsellNotificationFactory> wifiNotificationBuilder;
  private InjectionContext scope;

  public static final ZeroRatingNotifier create(final InjectionContext injector, final Object dummy) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ZeroRatingNotifier(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZeroRatingNotifier(final InjectionContext injector) {

    this.notificationManager = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_MANAGER, scope);
    this.analytics = InjectorRegistry.getProvider(BindingKeys.ANALYTICS_LOGGER_ID, scope);
    this.packageEnumerator = InjectorRegistry.getProvider(BindingKeys.PACKAGE_ENUMERATOR, scope);
    this.packageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, scope);
    this.preloadedAppsRegistry = InjectorRegistry.getProvider(BindingKeys.PRELOADED_APP_MANAGER, scope);
    this.sharedPreferences = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, scope);
    this.zeroRateNotificationBuilder =
        InjectorRegistry.getProvider(BindingKeys.ZERO_RATE_UPSELL_NOTIFICATION_FACTORY, scope);
    this.wifiNotificationBuilder =
        InjectorRegistry.getProvider(BindingKeys.WIFI_UPSELL_NOTIFICATION_FACTORY, scope);
    this.scope = new InjectionContext(0, injector);
  }

  /**
   * Packages are handled one by one, so an unknown, non-stub, disabled or unregistered package is
   * skipped without stopping the rest; a repeat call posts again and replaces the earlier
   * notification with the same tag and id.
   */
  public void notifyInstalledPackages(Iterable<String> packageNames) {
    for (final String packageName : packageNames) {
      try {
       // PackageInfo is fetched before the stub check, so a name the package manager doesn't know
       // goes to the catch even if it would not be notified.
       PackageInfo packageInfo = packageManager.get().getPackageInfo(packageName, 0);
       if (shouldNotify(packageName) && PendingNotifications.isPackageEnabled(packageInfo)) {
         PreloadedApp preloadedApp =
             preloadedAppsRegistry.get().getPreloadedApp(packageInfo.packageName);
         if (preloadedApp == null) {
           continue;
         }
         notificationManager.get().notify(
           PendingNotifications.notificationTag(packageName),
           PendingNotifications.notificationId(packageName),
           zeroRateNotificationBuilder.get().buildNotification(packageInfo,
                                                               preloadedApp));
         // Setting this flag is what makes notifyUpdatedPackages skip the package later.
         sharedPreferences.get().edit().putBoolean(
          NotificationPaths.zeroRateShownPath(packageName), true).apply();
         EventBuilder logger = analytics.get().log(ZeroRateAnalytics.zeroRateDisplayedEvent);
         // Parameters are added and the event is sent only when sampled; ms_since_boot comes from
         // uptimeMillis, which doesn't count time in deep sleep.
         if (logger.isSampled()) {
           logger.addParam("package_name", packageName);
           logger.addParam("ms_since_boot", SystemClock.uptimeMillis());
           logger.log();
         }
       }
     } catch (PackageManager.NameNotFoundException e) {
       // Failed to find package for building package info. Ignore this package for notifications.
       continue;
     }
    }
  }

  /**
   * Applies the same filters as the install path and also skips any package whose zero rate
   * notification was shown. It records the wifi upsell as shown under a separate key that neither
   * method here reads, so a later update can post the wifi notice again.
   */
  public void notifyUpdatedPackages(Iterable<String> packageNames) {
    for (final String packageName : packageNames) {
      try {
        PackageInfo packageInfo = packageManager.get().getPackageInfo(packageName, 0);
        if (shouldNotify(packageName) &&
            PendingNotifications.isPackageEnabled(packageInfo)){
          PreloadedApp preloadedApp =
              preloadedAppsRegistry.get().getPreloadedApp(packageInfo.packageName);
          // Either a missing PreloadedApp or a true zero-rate-shown flag moves on to the next
          // package; the flag reads as false if it was never written.
          if (preloadedApp == null ||
              sharedPreferences.get().getBoolean(
                NotificationPaths.zeroRateShownPath(packageName),
                false)) {
            continue;
          }
          notificationManager.get().notify(
            PendingNotifications.notificationTag(packageName),
            PendingNotifications.notificationId(packageName),
            wifiNotificationBuilder.get().buildNotification(packageInfo, preloadedApp));
          sharedPreferences.get().edit().putBoolean(
              NotificationPaths.wifiUpsellsShownPath(packageName), true).apply();
          EventBuilder logger =
              analytics.get().log(WifiUpsellAnalytics.wifiUpsellDisplayedEvent);
          // Unlike the install event, this event carries no ms_since_boot parameter.
          if (logger.isSampled()) {
            logger.addParam("package_name", packageName);
            logger.log();
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // Failed to find package for building package info. Ignore this package for notifications.
        continue;
      }
    }
  }

  public void cancelNotification(String packageName) {
    // Every package shares id 1, so the tag is what limits this cancel to the named package's
    // notification.
    notificationManager.get().cancel(PendingNotifications.notificationTag(packageName),
                                     PendingNotifications.notificationId(packageName));
  }

  /**
   * Package-private; returns true only for names the package enumerator reports as preloaded
   * stubs.
   */
  boolean shouldNotify(String packageName) {
    return packageEnumerator.get().isPreloadedStub(packageName);
  }
}
