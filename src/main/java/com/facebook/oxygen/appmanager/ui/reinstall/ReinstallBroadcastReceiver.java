/*
 * Handles the "com.facebook.appmanager.ui.reinstall" broadcast by posting a notification that
 * offers to reinstall a preloaded app. prepare must run before handleIntent, since it fills every
 * field. handleIntent stops early for an empty package name, an app that is already installed,
 * restricted mode, or an app that is not preloaded. Otherwise it records a bump and posts a
 * notification whose tap opens StubInstallActivity with tracking extras. The title and body text
 * depend on versionProvider values 1 or 2; any other value is reported and throws before anything
 * is posted.
 */
package com.facebook.oxygen.appmanager.ui.reinstall;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.facebook.R;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.packagemanager.PackageManagerDetour;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import android.app.NotificationManager;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.sdk.app.stub.contract.PreloadedStubContract;
import com.facebook.preloads.platform.common.bumps.BumpTracker;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableSet;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ReinstallBroadcastReceiver extends StaticBroadcastReceiver {
  /**
   * All these fields stay null until prepare runs.
   */
  private Lazy<ErrorLogger> errorReporter;
  private Lazy<PackageManager> packageManager;
  private Lazy<BumpTracker> eventLogger;
  private Lazy<RestrictedModeController> restrictedModeManager;
  private Lazy<NotificationBuilderFactory> notificationChannelManager;
  private Lazy<NotificationManager> notifier;
  private Lazy<PreloadedAppManager> preloadedAppsManager;
  private Lazy<VersionProvider> versionProvider;
  private Context context;

  @Override
  protected void prepare(Context context) {
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER);
    this.eventLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.BUMP_TRACKER);
    this.restrictedModeManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER);
    this.context = context;
    this.notificationChannelManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NOTIFICATION_CHANNEL_MANAGER, context);
    this.notifier = InjectorRegistry.getLazy(BindingIds.BindingKeys.NOTIFICATION_MANAGER, context);
    this.preloadedAppsManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APPS_MANAGER);
    this.versionProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.VERSION_PROVIDER);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder filterBuilder) {
    return filterBuilder.addAction("com.facebook.appmanager.ui.reinstall").build();
  }

  @Override
  protected void handleIntent(final Intent intent) {
    String packageName = intent.getStringExtra("package_name");
    // Covers both a missing and an empty extra.
    if (StringUtils.isEmpty(packageName)) {
      errorReporter.get().reportError("ReinstallBroadcastReceiver_EMPTY_PACKAGE_NAME;",
          "ReinstallBroadcastReceiver_EMPTY_PACKAGE_NAME;");
      return;
    }
    // If the app is installed then we can void the notification
    if (isPackageInstalled(packageName)) {
      eventLogger.get().bump(
          "/reinstall_broadcast_receiver/app_reinstalled_before_notification_displayed/" + packageName);
      return;
    }
    // If in restricted mode we won't show a reinstall notification
    if (restrictedModeManager.get().isRestricted()) {
      errorReporter.get().reportError("ReinstallBroadcastReceiver_DEVICE_ENTERED_RESTRICTED_MODE",
          "ReinstallBroadcastReceiver_DEVICE_ENTERED_RESTRICTED_MODE");
      return;
    }
    PreloadedApp preloadedApp = preloadedAppsManager.get().getApp(packageName);
    // Only apps known to the preloaded-app manager can get a notification, since their icon and
    // name resources come from it.
    if (preloadedApp == null) {
      errorReporter.get().reportError("ReinstallBroadcastReceiver_NOT_PRELOADED_APP;", packageName);
      return;
    }
    eventLogger.get()
        .bump("/reinstall_broadcast_receiver/display_notification/" + packageName);
    final Intent installIntent = createInstallIntent(packageName);
    // Request code 0 is the same for every package, and these intents differ only in extras. With
    // FLAG_UPDATE_CURRENT, a new pending intent therefore overwrites the extras of any earlier
    // one.
    final PendingIntent installActivityPendingIntent =
        SecurePendingIntent.newBuilder()
            .internalScope()
            .setIntent(installIntent, context.getClassLoader())
            .getActivity(context, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    // getNotificationBody is called twice and reads the version each time. An unsupported title or
    // body version throws here, so nothing is posted.
    NotificationCompat.Builder builder = notificationChannelManager.get()
        .createBuilder(NotificationChannelType.REINSTALL, packageName)
        .setAutoCancel(true)
        .setContentIntent(installActivityPendingIntent)
        .setSmallIcon(preloadedApp.smallIconResId)
        .setContentTitle(getNotificationTitle(preloadedApp))
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(getNotificationBody())
        )
        .setContentText(getNotificationBody())
        .setPriority(1)
        .setDefaults(-1);

    // The fixed tag and id 0 mean that a later reinstall notification replaces an earlier one,
    // even for a different package.
    notifier.get().notify("ReinstallBroadcastReceiver", 0, builder.build());
  }

  /**
   * Only NameNotFoundException means not installed; any other exception from the lookup propagates
   * to handleIntent.
   */
  private boolean isPackageInstalled(String packageName) {
    try {
      PackageManagerDetour.getPackageInfo(packageManager.get(), packageName, 0, -1986222598);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      // Do nothing here. We are simply trying to check if the app is installed.
      // If it is not installed, that's fine
    }
    return false;
  }

  /**
   * Title version 1 or 2 picks a format string filled with the app name. Any other value, for
   * example 3, is reported and then throws IllegalStateException.
   */
  private String getNotificationTitle(PreloadedApp app) {
    String appNameText = context.getString(app.nameResId);
    String titleText;
    if (versionProvider.get().getTitleVersion() == 1) {
      titleText = context.getString(R.string.appmanager_reinstall_title_text_v1, appNameText);
    } else if (versionProvider.get().getTitleVersion() == 2) {
      titleText = context.getString(R.string.appmanager_reinstall_title_text_v2, appNameText);
    } else {
      errorReporter.get().reportError("ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE",
          "ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE");
      throw new IllegalStateException("ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE");
    }
    return titleText;
  }

  /**
   * Works like the title: body version 1 or 2 picks a fixed string, and any other value is
   * reported and throws.
   */
  private String getNotificationBody() {
    String bodyText;
    if (versionProvider.get().getBodyVersion() == 1){
      bodyText = context.getString(R.string.appmanager_reinstall_body_text_v1);
    } else if (versionProvider.get().getBodyVersion() == 2) {
      bodyText = context.getString(R.string.appmanager_reinstall_body_text_v2);
    } else {
      errorReporter.get().reportError("ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE",
          "ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE");
      throw new IllegalStateException("ReinstallBroadcastReceiver_MISSING_VERSION_FOR_TITLE");
    }
    return bodyText;
  }

  /**
   * Joins the title and body parts with no separator; for example, title 2 and body 1 give
   * "title_v2body_v1". Unknown versions add nothing, so this never throws and may return an empty
   * string.
   */
  private String getVersionTag() {
    StringBuilder sb = new StringBuilder();
    if (versionProvider.get().getTitleVersion() == 1) {
      sb.append("title_v1");
    } else if (versionProvider.get().getTitleVersion() == 2) {
      sb.append("title_v2");
    }
    if (versionProvider.get().getBodyVersion() == 1){
      sb.append("body_v1");
    } else if (versionProvider.get().getBodyVersion() == 2) {
      sb.append("body_v2");
    }
    return sb.toString();
  }

  /**
   * An explicit intent to StubInstallActivity. The extras carry the package, the version tag and
   * fixed campaign, referrer and method-type values marking the reinstall notification as the
   * source.
   */
  private Intent createInstallIntent(String packageName) {
    Intent intent = new Intent();
    intent.setClass(context, StubInstallActivity.class);
    intent.putExtra("package_name", packageName);
    intent.putExtra("utm_content", getVersionTag());
    intent.putExtra("utm_campaign", "reinstall_notification");
    intent.putExtra("referrer", "reinstall_notification");
    intent.putExtra("method_type", PreloadedStubContract.MethodType.REINSTALL_NOTIFICATION.toString());
    return intent;
  }
}
