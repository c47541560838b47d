package com.facebook.oxygen.appmanager.firstparty.config.model;

/**
 * One app of the managed app list a contract sends.
 */
public class FirstPartyEntry {
  public final String packageName;

  public FirstPartyEntry(String packageName) {
    this.packageName = packageName;
  }
}
