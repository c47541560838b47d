/*
 * Click handler for a row's x20 button that starts twenty separate installs of the same package,
 * so the in-flight counter can climb to 20.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.content.pm.PackageInfo;
import android.view.View;

class InstallAllClickListener implements View.OnClickListener {
  final InstallerFragment.PackageAdapter adapter;
  final PackageInfo info;

  InstallAllClickListener(InstallerFragment.PackageAdapter adapter, PackageInfo info) {
    this.adapter = adapter;
    this.info = info;
  }

  @Override
  public void onClick(View view) {
    for (int i = 0; i < 20; i++) {
      adapter.fragment.installPackage(this.info);
    }
  }
}
