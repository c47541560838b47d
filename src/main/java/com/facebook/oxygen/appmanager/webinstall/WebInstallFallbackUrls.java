/*
 * Maps fifteen app link activity class names to the https fallback URL for each activity, filled
 * once in the constructor. For each of the five packages there is a logged-out, a default and a
 * restricted activity, which are exactly the values of the three activity tables, so a package
 * name found in one of those tables always leads to an entry here. A lookup with any other class
 * name returns null.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * HashMap to keep track of the fallback redirect urls
 * per activity.
 */
class WebInstallFallbackUrls extends HashMap<String, String> {
  WebInstallFallbackUrls() {
    // Entries come in groups of three per package, ordered as logged-out, default and restricted
    // activity, with URL paths ending in loggedout, loggedin and rmloggedin respectively.
    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramLoggedOutActivity",
      "https://www.photos.example/webinstall/photos/loggedout");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramActivity",
      "https://www.photos.example/webinstall/photos/loggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramRestrictedActivity",
      "https://www.photos.example/webinstall/photos/rmloggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteLoggedOutActivity",
      "https://www.photos.example/webinstall/photoslite/loggedout");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteActivity",
      "https://www.photos.example/webinstall/photoslite/loggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteRestrictedActivity",
      "https://www.photos.example/webinstall/photoslite/rmloggedin");

    // From here on the entries use a second host, still in groups of three per package with the
    // same three path endings.
    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4ALoggedOutActivity",
      "https://m.social.example/appwebinstall/social/loggedout");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4AActivity",
      "https://m.social.example/appwebinstall/social/loggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4ARestrictedActivity",
      "https://m.social.example/appwebinstall/social/rmloggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerLoggedOutActivity",
      "https://m.social.example/appwebinstall/chat/loggedout");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerActivity",
      "https://m.social.example/appwebinstall/chat/loggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerRestrictedActivity",
      "https://m.social.example/appwebinstall/chat/rmloggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteLoggedOutActivity",
      "https://m.social.example/appwebinstall/sociallite/loggedout");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteActivity",
      "https://m.social.example/appwebinstall/sociallite/loggedin");

    this.put(
      "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteRestrictedActivity",
      "https://m.social.example/appwebinstall/sociallite/rmloggedin");
  }
}
