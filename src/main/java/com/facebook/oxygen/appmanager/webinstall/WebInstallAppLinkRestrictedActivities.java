/*
 * Lookup table from the same five package names to the class names of their restricted app link
 * activities. Each value is also a key in WebInstallFallbackUrls, so a package resolves to its
 * restricted fallback URL in two lookups; any other package gets null from get.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Maps first-party package names to their restricted web install
 * app link activities.
 */
class WebInstallAppLinkRestrictedActivities extends HashMap<String, String> {
  WebInstallAppLinkRestrictedActivities() {
    this.put(
      "com.instagram.android",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramRestrictedActivity");

    this.put(
      "com.instagram.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteRestrictedActivity");

    this.put(
      "com.facebook.katana",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4ARestrictedActivity");

    this.put(
      "com.facebook.lite",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteRestrictedActivity");

    this.put(
      "com.facebook.orca",
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerRestrictedActivity");
  }
}
