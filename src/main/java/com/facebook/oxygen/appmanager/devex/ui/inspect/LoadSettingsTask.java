/*
 * Runs loadPackageSettings on the background executor, which scheduleLoad submits it to on every
 * resume.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class LoadSettingsTask implements Runnable {
  final PackageReleasesFragment fragment;

  LoadSettingsTask(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.loadPackageSettings();
  }
}
