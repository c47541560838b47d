/*
 * Builds and posts the scheduled retry and leave-restriction notifications, and makes the content
 * and delete pending intents used by notifications. postNotification is the entry point. It
 * rejects unknown types, checks the experiment flag that gates the type, then resolves a title and
 * body from the app's preloaded entry, per-package flag values or localized strings. It passes
 * them to the update notifier along with a channel chosen by type. Every path that skips posting
 * logs a warning and a scheduled-not-sent event. Below Android S with a package name, pending
 * intents go through the active notification worker with a tracking key. Otherwise content intents
 * are built directly and no delete intent is made.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;
import com.facebook.oxygen.appmanager.ui.experiments.CacheFlags;
import com.facebook.oxygen.appmanager.ui.experiments.PollingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.SecureFlags;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.ResourceIds.StringRes;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

/** Helper library that builds and posts the notifications. */
public class InstallNotificationManager {
  private static final String TAG = "com.facebook.oxygen.appmanager.ui.notification.s";

  /**
   * The injector scope is entered for construction and always exited in finally, even when the
   * constructor throws.
   */
  public static final InstallNotificationManager create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new InstallNotificationManager(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallNotificationManager(InjectionContext injector) {
    // The child injection context is created first because every provider lookup below is made
    // against it.
    this.injectionContext = new InjectionContext(0, injector);
    this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.notificationStoreProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVE_NOTIFICATION_WORKER, injectionContext);
    this.preloadedAppsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, injectionContext);
    this.packageManagerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.notifierProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_NOTIFIER, injectionContext);
    this.errorReporterProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.analyticsLoggerProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    this.retryExperimentProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SECURE_FLAGS, injectionContext);
    this.cancelExperimentProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CACHE_FLAGS, injectionContext);
    this.leaveRestrictionExperimentProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.POLLING_FLAGS, injectionContext);
  }

  /** Converts package name to package URI */
  public String toPackageUri(String packageName) {
    // Example: "com.example.app" becomes "package:com.example.app"; a null name gives
    // "package:null".
    return "package:" + packageName;
  }

  /** Generates the content PendingIntent for given keys and click intent. */
  public PendingIntent createContentPendingIntent(
      String packageName, ArrayList<String> keys, Intent intent) {
    // A null click intent yields a null PendingIntent, so callers can pass an absent intent
    // straight through.
    if (intent == null) {
      return null;
    }
    // NEW_TASK is needed because the activity is started from a notification, outside any existing
    // task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Below S with a known package, the worker builds the pending intent under the key
    // "contentIntent:" plus the joined keys. On S and above, or with a null package, an immutable
    // intent with request code 0 is built directly. In that case, filterEquals-equal click intents
    // share one PendingIntent and the latest extras win.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && packageName != null) {
      return notificationStoreProvider
          .get()
          .createDeletePendingIntent(packageName, buildTrackingKey("contentIntent", keys), keys, intent);
    } else {
      return SecurePendingIntent.newBuilder()
          .setIntent(intent, contextProvider.get().getClassLoader())
          .setImmutable()
          .getPendingIntent(contextProvider.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }

  /** Generates the PendingIntent to consume on delete events for a given set of keys. */
  public PendingIntent createDeletePendingIntent(String packageName,
      ArrayList<String> keys) {
    // No delete intent on S and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return null;
    }
    // A null package also yields no delete intent rather than reaching the worker.
    if (packageName == null) {
      return null;
    }
    // The tracking key has the form "deleteIntent:" plus the joined keys, and no click intent is
    // passed.
    return notificationStoreProvider
        .get()
        .createDeletePendingIntent(packageName, buildTrackingKey("deleteIntent", keys), keys, null);
  }

  /** Builds the tracking key from the intent type and the comma-joined keys */
  private String buildTrackingKey(String intentType, List<String> keys) {
    // Example: type "deleteIntent" with keys [a, b] gives "deleteIntent:a,b", and an empty list
    // gives "deleteIntent:". Guava's Joiner throws on a null element.
    return intentType + ":" + Joiner.on(',').join(keys);
  }

  /** Builds the notification title and posts the notification onto the screen */
  public void postNotification(String packageName, String notifType) {
    // If not one of the QE types, throw an exception
    if (!notifType.equals("fail_retry_notification")
        && !notifType.equals("cancel_retry_notification")
        && !notifType.equals("leave_restriction_notification")) {
      // Unknown types throw, unlike the flag and lookup failures below, which only log and return.
      throw new IllegalArgumentException(TAG + "Unknown QE type");
    }
    // If any of tests is false, will not build out the notification
    if (("fail_retry_notification".equals(notifType)
            && !retryExperimentProvider.get().isSecureEnabled())
        || ("cancel_retry_notification".equals(notifType)
            && !cancelExperimentProvider.get().isCacheEnabled())
        || ("leave_restriction_notification".equals(notifType)
            && !leaveRestrictionExperimentProvider.get().isPollingEnabled())) {
      // When the gating flag is off, two analytics events are sent: the type-specific not-in-QE
      // event here, then the generic not-sent event below.
      errorReporterProvider.get().logWarning(TAG, "Notification is scheduled to show but not in QE");
      if ("fail_retry_notification".equals(notifType)) {
        logFlowEvent(UiEvents.failRetryNotifErrorScheduledNotInQe, packageName);
      } else if ("cancel_retry_notification".equals(notifType)) {
        logFlowEvent(UiEvents.cancelRetryNotifErrorScheduledNotInQe, packageName);
      } else if ("leave_restriction_notification".equals(notifType)) {
              logFlowEvent(
                  UiEvents.leaveRestrictionNotifErrorNotInQe, packageName);
      }

      logNotificationEvent(notifType, packageName);
      return;
    }
    // A package that isn't installed makes getPackageInfo throw NameNotFoundException. Both caught
    // exceptions log a warning and a not-sent event and return without posting.
    String title = "";
    try {
      title = getNotificationTitle(packageName, notifType);
    } catch (PackageManager.NameNotFoundException e) {
      errorReporterProvider.get().logWarning(TAG, e.getMessage());
      logNotificationEvent(notifType, packageName);
      return;
    } catch (IllegalArgumentException e) {
      errorReporterProvider.get().logWarning(TAG, e.getMessage());
      logNotificationEvent(notifType, packageName);
      return;
    }

    // Content is resolved only after the title succeeded, so a failed title never reaches the
    // content lookups.
    String mainContent = "";
    try {
      mainContent = getNotificationContent(packageName, notifType);
    } catch (IllegalArgumentException e) {
      errorReporterProvider.get().logWarning(TAG, e.getMessage());
      logNotificationEvent(notifType, packageName);
      return;
    }
    // getChannelType can't throw here, because the type check at the top admits only the three
    // types it maps.
    notifierProvider
        .get()
        .showRetryNotification(contextProvider.get(), packageName, title, mainContent, notifType,
            getChannelType(notifType));
  }

  /** Gets the title from the preloaded app data of the package and the notification type */
  private String getNotificationTitle(String packageName, String notifType)
      throws PackageManager.NameNotFoundException {
    PackageInfo info;
    // Flags 0 ask only for basic package info. The preloaded entry is then looked up by the name
    // the package manager returns.
    info = packageManagerProvider.get().getPackageInfo(packageName, 0);
    PreloadedApp app = preloadedAppsProvider.get().getPreloadedApp(info.packageName);
    // The app name is read through the plain context. The leave-restriction title ignores it and
    // uses a localized context instead.
    String mainTitle = contextProvider.get().getString(app.nameResId);

    String updatedMainTitle;

    if ("fail_retry_notification".equals(notifType)) {
      updatedMainTitle = getRetryTitleForPackage(packageName, mainTitle);
    } else if ("cancel_retry_notification".equals(notifType)) {
      updatedMainTitle = getCancelTitleForPackage(packageName, mainTitle);
    } else if ("leave_restriction_notification".equals(notifType)) {
      Context locContext = LocaleSettings.createLocalizedContext(contextProvider.get());
      updatedMainTitle =
          locContext.getString(
              StringRes.appmanager_default_notif_leave_restriction_title);
    } else {
      // postNotification's type check makes this branch unreachable from there.
      throw new IllegalArgumentException("Illegal QE in getNotificationTitleString");
    }
    return updatedMainTitle;
  }

  /** Gets the retry experiment's title for the package */
  private String getRetryTitleForPackage(String packageName, String pkgTitle) {
    // Three of the four listed apps also match their ".stub" package, and the fourth matches only
    // its own name. Each maps to one retry-flag getter that receives the app name. Any other
    // package keeps the app name unchanged.
    if (packageName.equals("com.facebook.katana")
        || packageName.equals("com.facebook.katana.stub")) {
      return retryExperimentProvider.get().getSecureUrl(pkgTitle);
    } else if (packageName.equals("com.facebook.lite")
        || packageName.equals("com.facebook.lite.stub")) {
      return retryExperimentProvider.get().getSecureToken(pkgTitle);
    } else if (packageName.equals("com.facebook.orca")
        || packageName.equals("com.facebook.orca.stub")) {
      return retryExperimentProvider.get().getSecureRegion(pkgTitle);
    } else if (packageName.equals("com.instagram.android")) {
      return retryExperimentProvider.get().getSecureLocale(pkgTitle);
    }
    return pkgTitle;
  }

  /** Gets the cancel experiment's title for the package */
  private String getCancelTitleForPackage(String packageName, String pkgTitle) {
    // Uses the same package routing as the retry title but reads the cancel experiment's flags.
    if (packageName.equals("com.facebook.katana")
        || packageName.equals("com.facebook.katana.stub")) {
      return cancelExperimentProvider.get().getEndpointUrl(pkgTitle);
    } else if (packageName.equals("com.facebook.lite")
        || packageName.equals("com.facebook.lite.stub")) {
      return cancelExperimentProvider.get().getAuthToken(pkgTitle);
    } else if (packageName.equals("com.facebook.orca")
        || packageName.equals("com.facebook.orca.stub")) {
      return cancelExperimentProvider.get().getRegion(pkgTitle);
    } else if (packageName.equals("com.instagram.android")) {
      return cancelExperimentProvider.get().getLocale(pkgTitle);
    }
    return pkgTitle;
  }

  /** Depending on the notification type, get the correct content of the notification */
  private String getNotificationContent(String packageName, String notifType) {
    String mainContent = "";

    // Both retry types pass the same localized default retry string to a per-package flag getter.
    // Leave restriction uses its own localized string for every package.
    if ("fail_retry_notification".equals(notifType)) {
      Context locContext = LocaleSettings.createLocalizedContext(contextProvider.get());
      String defaultContent =
          locContext.getString(StringRes.appmanager_default_notif_install_retry_content);
      mainContent = getRetryContentForPackage(packageName, defaultContent);
    } else if ("cancel_retry_notification".equals(notifType)) {
      Context locContext = LocaleSettings.createLocalizedContext(contextProvider.get());
      String defaultContent =
          locContext.getString(StringRes.appmanager_default_notif_install_retry_content);
      mainContent = getCancelContentForPackage(packageName, defaultContent);

    } else if ("leave_restriction_notification".equals(notifType)) {
      Context locContext = LocaleSettings.createLocalizedContext(contextProvider.get());
      mainContent =
          locContext.getString(
              StringRes.appmanager_default_notif_leave_restriction_content);
    } else {
      // This branch is also unreachable after postNotification's type check.
      throw new IllegalArgumentException("Illegal QE in getNotificationContentString");
    }
    return mainContent;
  }

  /** Gets the retry experiment's content for the package */
  private String getRetryContentForPackage(String packageName, String content) {
    // Uses the same package routing as the titles, here applied to the default content string.
    if (packageName.equals("com.facebook.katana")
        || packageName.equals("com.facebook.katana.stub")) {
      return retryExperimentProvider.get().getSecureHost(content);
    } else if (packageName.equals("com.facebook.lite")
        || packageName.equals("com.facebook.lite.stub")) {
      return retryExperimentProvider.get().getSecurePath(content);
    } else if (packageName.equals("com.facebook.orca")
        || packageName.equals("com.facebook.orca.stub")) {
      return retryExperimentProvider.get().getSecureKey(content);
    } else if (packageName.equals("com.instagram.android")) {
      return retryExperimentProvider.get().getSecureAgent(content);
    }
    return content;
  }

  /** Gets the cancel experiment's content for the package */
  private String getCancelContentForPackage(String packageName, String content) {
    // Uses the same routing again, reading the cancel experiment's content getters.
    if (packageName.equals("com.facebook.katana")
        || packageName.equals("com.facebook.katana.stub")) {
      return cancelExperimentProvider.get().getHostName(content);
    } else if (packageName.equals("com.facebook.lite")
        || packageName.equals("com.facebook.lite.stub")) {
      return cancelExperimentProvider.get().getPath(content);
    } else if (packageName.equals("com.facebook.orca")
        || packageName.equals("com.facebook.orca.stub")) {
      return cancelExperimentProvider.get().getApiKey(content);
    } else if (packageName.equals("com.instagram.android")) {
      return cancelExperimentProvider.get().getUserAgent(content);
    }
    return content;
  }

  /** Logs that a scheduled notification was not sent */
  private void logNotificationEvent(String notifType, String packageName) {
    // An unrecognized type sends no event at all.
    if ("fail_retry_notification".equals(notifType)) {
      logFlowEvent(UiEvents.failRetryNotifScheduledNotSent, packageName);
    } else if ("cancel_retry_notification".equals(notifType)) {
      logFlowEvent(UiEvents.cancelRetryNotifScheduledNotSent, packageName);
    } else if ("leave_restriction_notification".equals(notifType)) {
            logFlowEvent(UiEvents.leaveRestrictionNotifScheduledNotSent, packageName);
    }
  }

  /**
   * Parameters are attached and the event sent only when the builder reports it is sampled;
   * unsampled events are dropped. The flow parameter is always the UPDATE enum's name.
   */
  private void logFlowEvent(EventType analyticsEvent, String packageName) {
    EventBuilder mqlAnalyticsLogger = analyticsLoggerProvider.get().log(analyticsEvent);
    if (mqlAnalyticsLogger.isSampled()) {
      mqlAnalyticsLogger.addParam("package_name", packageName);
      mqlAnalyticsLogger.addParam("flow", UpdateInfoContract.Flow.UPDATE.name());
      mqlAnalyticsLogger.log();
    }
  }

  /**
   * Depending on which notification type string we pass in, return the correct notification
   * channel type which has details like channel ID, channel name, etc. REQUIRES: we don't pass in a
   * null notification type.
   */
  private NotificationChannelType getChannelType(String notifType) {
    // Both retry types share the INSTALL_RETRY channel, and only leave restriction gets its own
    // channel.
    if (notifType.equals("fail_retry_notification")) {
      return NotificationChannelType.INSTALL_RETRY;
    } else if (notifType.equals("cancel_retry_notification")) {
      return NotificationChannelType.INSTALL_RETRY;
    } else if (notifType.equals("leave_restriction_notification")) {
      return NotificationChannelType.LEAVE_RESTRICTION;
    } else {
      throw new RuntimeException("Invalid installNotificationType");
    }
  }

  // The same notification ID and group ID are used for all of these notifications.
  public int getNotificationId() {
    return 101;
  }

  /**
   * The package name is ignored, so every package gets group 1.
   */
  public int getGroupId(String packagename) {
    return 1;
  }

  private final Provider<Context> contextProvider;
  private final Provider<ActiveNotificationWorker> notificationStoreProvider;
  private final Provider<PreloadedAppManager> preloadedAppsProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<UpdateNotifier> notifierProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  /**
   * The three experiment flag providers both gate their notification type and supply the
   * per-package title and content text.
   */
  private final Provider<SecureFlags> retryExperimentProvider;
  private final Provider<CacheFlags> cancelExperimentProvider;
  private final Provider<PollingFlags> leaveRestrictionExperimentProvider;
  private InjectionContext injectionContext;
}
