/*
 * Wraps the fragment's installed-package scan as a Callable. createLoadTask submits it to the
 * injected executor, so the scan runs there rather than on the caller's thread, and
 * SettingsLoadCallback receives the result.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import java.util.List;
import java.util.concurrent.Callable;

class FirstPartyPackagesCallable implements Callable<List<String>> {
    final ManagedFirstPartyAppsFragment fragment;

    FirstPartyPackagesCallable(ManagedFirstPartyAppsFragment managedFirstPartyAppsFragment) {
        this.fragment = managedFirstPartyAppsFragment;
    }

    @Override
    public List<String> call() {
        return getFirstPartyPackages();
    }

    public List<String> getFirstPartyPackages() {
        return this.fragment.getManagedFirstPartyPackages();
    }
}
