package com.facebook.oxygen.preloads.sdk.provider.settings;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's third-party settings provider: content://AUTHORITY/auto_updates_enabled (one
 * row, one column, 0 or 1; also updatable) and content://AUTHORITY/managed_apps (one row per
 * managed third-party package).
 */
public class SettingsContract {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".thirdparty.settings";

  public static class AutoUpdates {
    public static final String COLUMN = "auto_updates_enabled";
  }

  public static class ManagedApps {
    public static final String COLUMN = "package_name";
  }
}
