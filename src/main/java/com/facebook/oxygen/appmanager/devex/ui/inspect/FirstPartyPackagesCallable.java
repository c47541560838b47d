/*
 * Returns the managed first-party apps from the app store behind the fragment's provider. It is
 * submitted on the serial background executor, and its result goes to ManagedPackagesCallback.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.pm.PackageInfo;

import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;

import java.util.List;
import java.util.concurrent.Callable;

class FirstPartyPackagesCallable implements Callable<List<PackageInfo>> {
  final PackagesFragment owner;

  FirstPartyPackagesCallable(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public List<PackageInfo> call() {
    return getFirstPartyPackages();
  }

  public List<PackageInfo> getFirstPartyPackages() {
    return ((FirstPartyAppStore) this.owner.firstPartyFetcher.get()).getManagedApps();
  }
}
