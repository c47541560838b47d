package com.facebook.oxygen.preloads.sdk.firstparty.settings;

import android.net.Uri;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's first-party settings provider: one row per package at
 * content://AUTHORITY/package/PACKAGE, optionally for one signature (?signature=...), which only
 * the app manager itself may pass.
 */
public class FirstPartySettingsUris {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".firstparty.settings";

  /** Columns of the row, and keys of an update. */
  public static class Columns {
    public static final String PACKAGE_NAME = "package_name";
    public static final String AUTO_UPDATES_ENABLED = "auto_updates";
    public static final String UPDATE_AVAILABLE_NOTIF = "update_available_notif";
    public static final String UPDATE_INSTALLED_NOTIF = "update_installed_notif";
    public static final String ROLLOUT_TOKEN = "rollout_token";
    public static final String TOS_ACCEPTED = "tos_accepted";
    public static final String SHOULD_ACCEPT_TOS = "should_accept_tos";
    public static final String SHOULD_SHOW_EXPLICIT_TOS = "should_show_explicit_tos";
    public static final String MOBILE_CONSENT = "mobile_consent";
  }

  /** Bounds of the delay a forced sync may ask for, in milliseconds. */
  public static class Delays {
    public static final long MIN_DELAY = 60 * 1000L;
    public static final long MAX_DELAY = 60 * 60 * 1000L;
  }

  public static Uri forPackage(String packageName) {
    return new Uri.Builder()
        .scheme("content")
        .authority(AUTHORITY)
        .appendPath("package")
        .appendPath(packageName)
        .build();
  }

  public static Uri forPackage(String packageName, String signature) {
    return forPackage(packageName).buildUpon().appendQueryParameter("signature", signature).build();
  }
}
