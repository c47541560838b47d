/*
 * Background job worker that runs requests enqueued by PhoenixServiceContract. processWork logs
 * the request and blocks until the InitGate reports initialization. It drops the intent if the
 * PhoenixConfig killswitch is on, then dispatch routes by action string, either to PhoenixManager
 * (install, download complete, install callback) or to PhoenixConfigHandler.upgrade (config
 * change). Every Throwable on that path is caught and reported as PHOENIX_SERVICE_REQUEST_FAILED.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfigHandler;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.common.service.OxpJobIntentService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Service for package installer component. Requests from clients are sent to this service as
 * Intents. Possible actions: "install_version", "download_complete", "install_callback",
 * "config_change".
 */
public class PhoenixService extends OxpJobIntentService {

  private static final String MODULE = "PhoenixService";

  private final Provider<InitGate> startupTracker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INIT_GATE, this);

  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);

  private final Provider<PhoenixManager> updater =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_MANAGER, this);

  private final Provider<PhoenixConfig> config =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_CONFIG, this);

  private final Provider<PhoenixConfigHandler> settingsProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_CONFIG_HANDLER, this);

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @SuppressLint("CatchGeneralException")
  @Override
  protected void processWork(Intent intent) {
    try {
      // getExtrasOrEmpty may throw on unreadable extras; that is caught below with the intent
      // attached.
      DebugLogger.debug(
          MODULE, "Service request: %s, extras = %s", intent.getAction(), getExtrasOrEmpty(intent));

      // Waiting here before reading the killswitch means config is read only after initialization
      // finishes.
      startupTracker.get().awaitInitialized();

      if (config.get().isKillswitchEnabled()) {
        DebugLogger.info(MODULE, "Kill switch is active. Ignoring intent: %s", intent);
        return;
      }

      dispatch(intent);

    } catch (Throwable error) {
      reportError("PHOENIX_SERVICE_REQUEST_FAILED", error, "Failed to process: %s", intent);
    }
  }

  private void dispatch(Intent intent) {
    String action = intent.getAction();

    if ("install_version".equals(action)) {
      onInstallVersion2(intent);
    } else if ("download_complete".equals(action)) {
      onDownloadComplete3(intent);
    } else if ("install_callback".equals(action)) {
      onInstallCallback2(intent);
    } else if ("config_change".equals(action)) {
      onConfigChange(intent);
    } else {
      // logError goes through reportWarning, so unknown actions are reported as soft errors with
      // no Throwable.
      logError("PHOENIX_INVALID_ACTION", "Invalid action: %s", action);
    }
  }

  private void onInstallVersion2(Intent intent) {
    DebugLogger.debug(MODULE, "onInstallVersion()");

    // A missing extra gives null and a soft error with no install. An extra of another
    // Serializable type throws ClassCastException, which is caught in processWork.
    ReleaseInfo releaseInfo = (ReleaseInfo) intent.getSerializableExtra("release_info");
    if (releaseInfo != null) {
      updater.get().installVersion(releaseInfo);
    } else {
      logError("PHOENIX_MISSING_RELEASE_INFO", "No release info: %s", intent);
    }
  }

  private void onDownloadComplete3(Intent intent) {
    DebugLogger.debug(MODULE, "onDownloadComplete()");
    updater.get().onDownloadComplete(intent);
  }

  private void onInstallCallback2(Intent intent) {
    DebugLogger.debug(MODULE, "onInstallCallback()");
    updater.get().onInstallCallback(intent);
  }

  private void onConfigChange(Intent intent) {
    // The reason is only logged; upgrade runs even when it is null.
    String reason = intent.getStringExtra("config_change_reason");
    DebugLogger.debug(MODULE, "onConfigurationChange(): %s", reason);
    settingsProvider.get().upgrade();
  }

  /**
   * Shares formatting and debug output with reportWarning; the two differ only in using logError
   * rather than logSoftError.
   */
  private void reportError(String tag, Throwable e, String fmtStr, Object... e2) {
    String msg = StringUtils.format(fmtStr, e2);
    DebugLogger.error(MODULE, e, msg);
    errorReporter.get().logError(tag, msg, e);
  }

  private void reportWarning(String tag, Throwable e, String fmtStr, Object... e2) {
    String msg = StringUtils.format(fmtStr, e2);
    DebugLogger.error(MODULE, e, msg);
    errorReporter.get().logSoftError(tag, msg, e);
  }

  private void logError(String tag, String fmtStr, Object... e) {
    reportWarning(tag, null, fmtStr, e);
  }

  @SuppressLint("CatchGeneralException")
  private Bundle getExtrasOrEmpty(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // touch the extras so that unparcelling failures surface here with the action attached
      try {
        extras.keySet();
      } catch (Throwable e) {
        throw new RuntimeException(intent.getAction(), e);
      }
    } else {
      extras = new Bundle();
    }
    return extras;
  }
}
