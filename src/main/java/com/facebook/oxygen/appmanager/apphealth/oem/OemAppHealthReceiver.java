/*
 * Logs an analytics event when the Samsung warning-notification broadcast arrives. prepare
 * resolves lazy providers and, on API 24 and later, the system health service, and declareActions
 * registers the single broadcast action. handleIntent goes on only if the feature flag is on, the
 * SmartManager read permission passes auditOnReceive, and the event is sampled. It then adds the
 * intent text, the SmartManager version when that package is installed and a UID health snapshot
 * when available, and sends the event. Lookup failures are reported to the error logger instead of
 * being thrown.
 */
package com.facebook.oxygen.appmanager.apphealth.oem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.health.SystemHealthManager;

import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableSet;

public class OemAppHealthReceiver extends StaticBroadcastReceiver {

  private static final EventType warningEvent =
      EventType.create("apphealth", "oxygen_samsung_warning_notif");

  private Provider<AnalyticsLogger> analyticsLogger;
  private SystemHealthManager systemHealthManager;
  private Provider<ErrorLogger> errorReporter2;
  private Provider<FeatureFlags> featureGate;
  private Provider<PackageManager> packageManager;

  @Override
  protected void prepare(Context context) {
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_PROVIDER_ID, context);
    errorReporter2 = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
    featureGate = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_PROVIDER_ID, context);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, context);
    // SystemHealthManager exists only from API 24, so older devices keep null here and the
    // health-stats parameter is skipped.
    systemHealthManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? (SystemHealthManager) context.getSystemService("systemhealth") : null;
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return ImmutableSet.of(
        "com.samsung.android.action.WARNING_NOTIFICATION");
  }

  @Override
  public void handleIntent(Intent intent) {
    // The gate is declared in SamsungWarningConfigProvider with a default of false.
    if (!featureGate.get().isEnabled("appmanager_samsung_warning_notification")) {
      return;
    }

    if (!auditOnReceive()) {
      return;
    }

    DebugLogger.debug(
        "OemAppHealthReceiver", "Received a Samsung Warning Notification %s.", intent);

    EventBuilder logger = analyticsLogger.get().log(warningEvent);
    // Unsampled events return before any package lookup or snapshot work.
    if (!logger.isSampled()) {
      return;
    }

    logger.addParam("intent", intent.toString());

    try {
      PackageInfo smartManager = packageManager.get().getPackageInfo("com.samsung.android.lool", 0);
      // A missing SmartManager package is reported, but the event is still sent without a version.
      logger.addParam("smart_manager_version", smartManager.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      errorReporter2.get().logError("OemAppHealthReceiver_MissingSmartManager",
          "Unable to find the Samsung SmartManager package.", e);
    }

    if (systemHealthManager != null) {
      logger.addParam("health stats", systemHealthManager.takeMyUidSnapshot().toString());
    }

    logger.log();
  }

  /**
   * Returns true only when the permission exists, is declared by the SmartManager package, and has
   * exactly the expected protection level. On API 23 and later that level is signature plus
   * privileged; earlier it is signatureOrSystem. Because the comparison is exact equality, any
   * extra flag bits fail the check.
   */
  private boolean auditOnReceive() {
    try {
      PermissionInfo perm =
          packageManager.get().getPermissionInfo("com.samsung.permission.READ_SM_DATA", 0);

      if (!"com.samsung.android.lool".equals(perm.packageName)) {
        errorReporter2.get().logWarning("OemAppHealthReceiver_WrongSmartManagerDeclaringPackage",
              "SmartManager permission not defined by SmartManager.");
        return false;
      }

      boolean properProtectionLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          ? perm.protectionLevel == (PermissionInfo.PROTECTION_SIGNATURE
              | PermissionInfo.PROTECTION_FLAG_PRIVILEGED)
          : perm.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM;
      if (!properProtectionLevel) {
        errorReporter2.get().logWarning("OemAppHealthReceiver_WrongSmartManagerProtectionLevel",
            "SmartManager permission has incorrect protection level.");
        return false;
      }
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      errorReporter2.get().logError("OemAppHealthReceiver_MissingSmartManagerReadPermission",
          "Unable to find the Samsung SmartManager read data permission.", e);
      return false;
    }
  }
}
