/*
 * Builds the zero rating upsell notification for one preloaded package. It follows the same steps
 * as the wifi upsell factory, with the app label as the title and a body text chosen by a feature
 * flag. buildNotification reads the label and checks appmanager_zero_rating_install_alt_notif_text
 * to pick one of two strings. It then fills a builder on the update-available channel with the app
 * icon and the worker's zero rating open and delete intents. ZeroRatingNotifier posts the result
 * from its install path.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.facebook.ResourceIds.StringRes;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class ZeroRateUpsellNotificationFactory {

  private final Provider<Context> context;
  /**
   * Only the alternate notification text flag is read from this source.
   */
  private final Provider<FeatureFlags> params;
  private final Provider<PackageManager> packageManager;
  private final Provider<ZeroRatingNotificationWorker> messageFactory;
  private final Provider<NotificationBuilderFactory> channelRegistry;
  private InjectionContext scope;

  public static final ZeroRateUpsellNotificationFactory create(final InjectionContext injector, final Object dummy) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ZeroRateUpsellNotificationFactory(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZeroRateUpsellNotificationFactory(final InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingKeys.CONTEXT_PROVIDER_ID, scope);
    params = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, scope);
    packageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, scope);
    messageFactory = InjectorRegistry.getProvider(BindingKeys.ZERO_RATING_NOTIFICATION_WORKER, scope);
    channelRegistry = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_BUILDER_FACTORY, scope);
    scope = new InjectionContext(0, injector);
  }

  /**
   * Requires packageInfo.applicationInfo for the label lookup and a drawable resource in
   * preloadedApp.iconResId, which serves as the small icon and is decoded again for the large
   * icon.
   */
  protected Notification buildNotification(PackageInfo packageInfo, PreloadedApp preloadedApp) {

    CharSequence packageLabel =
        packageManager.get().getApplicationLabel(packageInfo.applicationInfo);
    String text;
    // When the flag is off, the standard upsell string is used, and when it is on, the alternate
    // one; both take the label as their only format argument.
    if (!params.get().isEnabled("appmanager_zero_rating_install_alt_notif_text")) {
      text = context.get().getString(
        StringRes.appmanager_zero_rated_notif_update_upsell, packageLabel);
    } else {
      text = context.get().getString(
        StringRes.appmanager_zero_rated_notif_update_upsell_alternate, packageLabel);
    }

    // The title is the bare label rather than a formatted string; a tap fires the opened intent
    // and auto-cancels, and a dismissal fires the deleted intent.
    return channelRegistry.get().createBuilder(NotificationChannelType.UPDATE_AVAILABLE,
                                          packageInfo.packageName)
                              .setContentTitle(packageLabel)
                              .setContentText(text)
                              .setSmallIcon(preloadedApp.iconResId)
                              .setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(),
                                                              preloadedApp.iconResId))
                              .setAutoCancel(true)
                              .setContentIntent(messageFactory.get().createZeroRatingOpenedIntent(packageInfo.packageName))
                              .setDeleteIntent(messageFactory.get().createZeroRatingDeletedIntent(packageInfo.packageName))
                              .build();
  }
}
