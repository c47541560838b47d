package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Shared names for the web install activities and intent parameters. These are plain strings, so a
 * change here must match every link that uses them.
 */
public class WebInstallContract {

  /**
   * Fully qualified class names held as strings, so moving or renaming those classes needs a
   * matching edit here.
   */
  public static String deepLinkActivity =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallDeepLinkActivity";

  public static String appLinkActivity =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkActivity";

  public static String appLinkActivityV2 =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkActivityV2";

  public static String packageNameKey = "package_name";

  public static String idKey = "id";

  /**
   * ReleaseInfoLoader reads this parameter and sends it as the release query token.
   */
  public static String tokenKey = "token";

  public static String fallbackKey = "fallback";

  public static String updateKey = "update";

  public static final HashMap<String, String> paramMap = new HashMap<>();

  public static final HashMap<String, String> paramAliasMap = new HashMap<>();

  public static final HashMap<String, String> extraParamMap = new HashMap<>();

  public static final HashMap<String, String> legacyParamMap = new HashMap<>();

  public static final HashMap<String, String> updateParamMap = new HashMap<>();

  public static final HashMap<String, String> fallbackParamMap = new HashMap<>();
}
