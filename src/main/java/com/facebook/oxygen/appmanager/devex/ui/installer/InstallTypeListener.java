/*
 * Stores the checkbox state in useInstallerService; installPackage reads it on each click to
 * choose between binding the installer service and using InstallerClient.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.widget.CompoundButton;

class InstallTypeListener implements CompoundButton.OnCheckedChangeListener {
  final InstallerFragment fragment;

  InstallTypeListener(InstallerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    this.fragment.useInstallerService = b;
  }
}
