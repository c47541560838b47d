package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.net.Uri;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's modules API provider: a session is content://AUTHORITY/PACKAGE/sessions/ID,
 * and each of its module files one path segment below.
 */
public class ModulesContract {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".modules";

  public static Uri buildSessionUri(String packageName, long sessionId) {
    return new Uri.Builder()
        .scheme("content")
        .authority(AUTHORITY)
        .appendPath(packageName)
        .appendPath("sessions")
        .appendPath(Long.toString(sessionId))
        .build();
  }
}
