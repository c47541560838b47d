/*
 * Lookup table from five package names to the fully qualified class names of their web install app
 * link activities, filled once in the constructor. The same five keys appear in the logged-out and
 * restricted tables, and each value here is also a key in WebInstallFallbackUrls.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Maps first-party package names to their web install
 * app link activities.
 */
class WebInstallAppLinkActivities extends HashMap<String, String> {
  WebInstallAppLinkActivities() {
    this.put(
      "com.instagram.android",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramActivity");

    this.put(
      "com.instagram.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteActivity");

    this.put(
      "com.facebook.orca",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerActivity");

    this.put(
      "com.facebook.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteActivity");

    this.put(
      "com.facebook.katana",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4AActivity");
  }
}
