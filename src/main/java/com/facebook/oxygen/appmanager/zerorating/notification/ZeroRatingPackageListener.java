/*
 * Listens for package events and clears a package's upsell notification when that package is
 * installed or updated, through ZeroRatingNotifier.cancelNotification. Delete and change events
 * are only logged at debug level. The notifier is fetched through its provider on each event that
 * needs it.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;

public class ZeroRatingPackageListener implements FusedPackageListener {

  private final Provider<ZeroRatingNotifier> zeroRatingNotifier;
  private InjectionContext scope;

  public static final ZeroRatingPackageListener create(final InjectionContext injector, final Object dummy) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ZeroRatingPackageListener(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZeroRatingPackageListener(final InjectionContext injector) {
    this.zeroRatingNotifier = InjectorRegistry.getProvider(BindingKeys.ZERO_RATING_NOTIFIER, scope);
    this.scope = new InjectionContext(0, injector);
  }

  @Override
  public void onPackageInstalled2(String packageName) {
    // The log message says onPackageInstalled without the 2 suffix, so search logs by this text
    // rather than by the method name.
    DebugLogger.debug("ZeroRatingNotificationPackageListener",
                  "onPackageInstalled(): package=%s",
                  packageName);
    // Cancelling a package that has no posted notification does nothing, so this runs for every
    // installed package without a check.
    zeroRatingNotifier.get().cancelNotification(packageName);
  }

  @Override
  public void onPackageUpdated2(String packageName) {
    DebugLogger.debug("ZeroRatingNotificationPackageListener",
                  "onPackageUpdated(): package=%s",
                  packageName);
    zeroRatingNotifier.get().cancelNotification(packageName);
  }

  /**
   * Only logs; a delete changes no notification and no stored state here.
   */
  @Override
  public void onPackageDeleted2(String packageName) {
    DebugLogger.debug("ZeroRatingNotificationPackageListener",
                  "onPackageDeleted(): package=%s",
                  packageName);
  }

  @Override
  public void onPackageChanged2(String packageName) {
    // Only logs; change events don't touch notifications.
    DebugLogger.debug("ZeroRatingNotificationPackageListener",
                  "onPackageChanged(): package=%s",
                  packageName);
  }
}
