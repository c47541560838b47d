package com.facebook.oxygen.preloads.sdk.api;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * Authorities of the app manager that apps of the family call through the preloads SDK.
 */
public class PreloadsApi {
  /** Download progress of the updates an app asked for. */
  public static final String SETTINGS_CONTENT_AUTHORITY = SdkConstants.BASE_AUTHORITY + ".progress";
}
