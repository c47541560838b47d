/*
 * Opens the module screen for the fragment's package; bindPackageInfo shows this button only for
 * installed packages with split names.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class InstallModulesClickListener implements View.OnClickListener {
  final PackageReleasesFragment fragment;

  InstallModulesClickListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.openModules(fragment.packageName);
  }
}
