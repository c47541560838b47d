/*
 * Lookup table from the same five package names to gatekeeper name strings, filled once in the
 * constructor; a lookup for any other package returns null.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Maps first-party package names to their web install gatekeeper names.
 */
class WebInstallGatekeepers extends HashMap<String, String> {
  WebInstallGatekeepers() {
    this.put(
      "com.instagram.android",
      "appmanager_ig_web_install_gk");

    this.put(
      "com.instagram.lite",
      "appmanager_iglite_web_install_gk");

    this.put(
      "com.facebook.orca",
      "appmanager_messenger_web_install_gk");


    this.put(
      "com.facebook.lite",
      "appmanager_fblite_web_install_gk");

    this.put(
      "com.facebook.katana",
      "appmanager_fb4a_web_install_gk");
  }
}
