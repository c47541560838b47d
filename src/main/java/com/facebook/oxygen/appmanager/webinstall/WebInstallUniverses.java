/*
 * Lookup table from four package names to logged-out universe name strings. It lacks one of the
 * five packages present in the activity and gatekeeper tables, so get returns null for that
 * package, as for any unknown one.
 */
package com.facebook.oxygen.appmanager.webinstall;

import java.util.HashMap;

/**
 * Maps package names to their logged-out web install universe names.
 */
class WebInstallUniverses extends HashMap<String, String> {
  WebInstallUniverses() {
    this.put(
      "com.instagram.android",
      "sessionless__appmanager_instagram_loggedout_webinstall_universe");

    this.put(
      "com.facebook.lite",
      "sessionless__appmanager_fblite_loggedout_webinstall_universe");

    this.put(
      "com.facebook.katana",
      "sessionless__appmanager_fb4a_loggedout_webinstall_universe");

    this.put(
      "com.facebook.orca",
      "sessionless__appmanager_messenger_loggedout_webinstall_universe");
  }
}
