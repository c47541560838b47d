/*
 * Constants shared by the web install flow: fully qualified activity class names, the intent
 * parameter keys that code such as ReleaseInfoLoader reads, and lookup maps.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

public class WebInstallContract {

  public static String deepLinkActivity =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallDeepLinkActivity";

  public static String appLinkActivity =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkActivity";

  public static String appLinkActivityV2 =
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkActivityV2";

  public static String packageNameKey = "package_name";

  public static String idKey = "id";

  /**
   * ReleaseInfoLoader passes the intent value under this key as the release query token.
   */
  public static String tokenKey = "token";

  public static String fallbackKey = "fallback";

  public static String updateKey = "update";

  /**
   * Each map is created once, at class load, as an instance of its own HashMap subclass.
   */
  public static final HashMap<String, String> appLinkActivities = new WebInstallAppLinkActivities();

  public static final HashMap<String, String> loggedOutActivities = new WebInstallAppLinkLoggedOutActivities();

  public static final HashMap<String, String> stubActivities = new WebInstallAppLinkRestrictedActivities();

  public static final HashMap<String, String> killSwitches = new WebInstallGatekeepers();

  public static final HashMap<String, String> experiments = new WebInstallUniverses();

  public static final HashMap<String, String> appLinkUrls = new WebInstallFallbackUrls();
}
