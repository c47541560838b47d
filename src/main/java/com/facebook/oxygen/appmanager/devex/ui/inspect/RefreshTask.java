/*
 * Runnable that calls bindPackageInfo on the given PackageReleasesFragment on whichever executor
 * runs it.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class RefreshTask
    implements Runnable {
    final PackageReleasesFragment owner;

    RefreshTask(final PackageReleasesFragment packageReleasesFragment) {
        this.owner = packageReleasesFragment;
    }

    @Override
    public void run() {
        this.owner.bindPackageInfo();
    }
}
