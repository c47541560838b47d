/*
 * Defines the two analytics event types in the local_apk category, logged on fallback and on
 * offline release-info verification.
 */
package com.facebook.oxygen.appmanager.localapk;

import com.facebook.analytics2.logger.EventType;

public class LocalApkEvents {
  public static final EventType fallbackEvent =
      EventType.create("local_apk", "oxygen_local_apk_fallback");

  public static final EventType offlineVerificationEvent =
      EventType.create("local_apk", "oxygen_local_apk_offline_verification");
}
