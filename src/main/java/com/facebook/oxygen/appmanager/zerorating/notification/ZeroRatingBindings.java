/*
 * Gives the binding keys of the zero rating classes local names; each constant holds the
 * BindingKeys value written on its right.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionModule;

public abstract class ZeroRatingBindings extends InjectionModule {
  public static final class ZeroRatingBindingIds {
    /**
     * Each int equals the BindingKeys constant it reads, so either one can be passed to
     * InjectorRegistry.getProvider for the same binding.
     */
    public static final int preloadedAppsBindingId = BindingKeys.WIFI_UPSELL_NOTIFICATION_FACTORY;
    public static final int pendingStoreBindingId = BindingKeys.ZERO_RATE_UPSELL_NOTIFICATION_FACTORY;
    public static final int wifiNotifierBindingId = BindingKeys.ZERO_RATING_NOTIFIER;
    public static final int packageInfoBindingId = BindingKeys.ZERO_RATING_PACKAGE_LISTENER;
    public static final int packageEnumeratorBindingId = BindingKeys.ZERO_RATING_PENDING_NOTIFICATIONS;
    public static final int notificationManagerBindingId = BindingKeys.ZERO_RATING_NOTIFICATION_WORKER;
    public static final int analyticsBindingId = BindingKeys.ZERO_RATING_NOTIFICATION_RECEIVER;
  }
}
