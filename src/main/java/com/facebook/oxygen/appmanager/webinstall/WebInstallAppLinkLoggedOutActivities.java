/*
 * Lookup table from the same five package names to the class names of their logged-out app link
 * activities. Each value is also a key in WebInstallFallbackUrls, so a package resolves to its
 * logged-out fallback URL in two lookups; any other package gets null from get.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Maps first-party package names to their logged-out web install
 * app link activities.
 */
class WebInstallAppLinkLoggedOutActivities extends HashMap<String, String> {
  WebInstallAppLinkLoggedOutActivities() {
    this.put(
      "com.instagram.android",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramLoggedOutActivity");

    this.put(
      "com.instagram.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteLoggedOutActivity");

    this.put(
      "com.facebook.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteLoggedOutActivity");

    this.put(
      "com.facebook.katana",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4ALoggedOutActivity");

    this.put(
      "com.facebook.orca",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerLoggedOutActivity");
  }
}
