/*
 * Opens the first-party settings screen with the package name and signature; bindPackageInfo shows
 * this button only when settings were loaded.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {
  final PackageReleasesFragment fragment;

  SettingsClickListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.openFirstPartySettings(fragment.packageName, fragment.packageSignature);
  }
}
