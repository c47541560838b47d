/*
 * Pairs one contract app with whether the first-party store reported it as managed, as the data
 * for one list row.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;

public class ManagedAppEntry {
  public final ManagedApp app;
  public final boolean managed;

  public ManagedAppEntry(ManagedApp app, boolean managed) {
    this.app = app;
    this.managed = managed;
  }
}
