/*
 * Builds the wifi upsell notification for one preloaded package. It reads the package's label and
 * formats both the title and the body strings with it. It then fills a builder from the channel
 * registry with the app's icon and two intents from the notification worker. The builder is
 * created on the update-available channel for that package name. ZeroRatingNotifier calls
 * buildNotification from its update path and posts the result.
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

public class WifiUpsellNotificationFactory {

  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  /**
   * Supplies the tap and dismiss intents; each build calls get() on this provider twice.
   */
  private final Provider<ZeroRatingNotificationWorker> messageFactory;
  private final Provider<NotificationBuilderFactory> channelRegistry;
  private InjectionContext scope;

  public static final WifiUpsellNotificationFactory create(final InjectionContext injector, final Object dummy) {
    try {
      InjectorRegistry.enterScope(injector);
      return new WifiUpsellNotificationFactory(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public WifiUpsellNotificationFactory(final InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingKeys.CONTEXT_PROVIDER_ID, scope);
    packageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, scope);
    messageFactory = InjectorRegistry.getProvider(BindingKeys.ZERO_RATING_NOTIFICATION_WORKER, scope);
    channelRegistry = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_BUILDER_FACTORY, scope);
    scope = new InjectionContext(0, injector);
  }

  /**
   * Requires packageInfo.applicationInfo for the label lookup, and preloadedApp.iconResId must
   * name a drawable, because it is used as the small icon and also decoded to a bitmap for the
   * large icon.
   */
  protected Notification buildNotification(PackageInfo packageInfo, PreloadedApp preloadedApp) {
    CharSequence packageLabel = packageManager.get().getApplicationLabel(packageInfo.applicationInfo);
    // The title and body both take the label as their only format argument, so a label such as
    // "Maps" appears in both strings.
    String title = context.get().getString(StringRes.appmanager_wifi_upsell_notif_title, packageLabel);
    String text = context.get().getString(StringRes.appmanager_wifi_upsell_notif_text, packageLabel);

    // With auto-cancel set, a tap removes the notification after the content intent fires; the
    // delete intent fires only when the user clears it.
    return channelRegistry.get().createBuilder(NotificationChannelType.UPDATE_AVAILABLE,
                                          packageInfo.packageName)
                              .setContentTitle(title)
                              .setContentText(text)
                              .setSmallIcon(preloadedApp.iconResId)
                              .setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(),
                                                              preloadedApp.iconResId))
                              .setAutoCancel(true)
                              .setContentIntent(messageFactory.get().createWifiUpsellOpenedIntent(packageInfo.packageName))
                              .setDeleteIntent(messageFactory.get().createWifiUpsellDeletedIntent(packageInfo.packageName))
                              .build();
  }
}
