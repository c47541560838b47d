package com.facebook.oxygen.appmanager.localapk;

import com.facebook.analytics2.logger.EventConfig;

/**
 * Analytics event configs, both in the "local_apk" module, that LocalApkManager logs.
 */
public class LocalApkEvents {
  public static final EventConfig fallbackEvent =
      EventConfig.create("local_apk", "oxygen_local_apk_fallback");

  public static final EventConfig offlineVerificationEvent =
      EventConfig.create("local_apk", "oxygen_local_apk_offline_verification");
}
