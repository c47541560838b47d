/*
 * Click handler for a row's install button that starts one install of that row's package, in
 * whichever mode the checkbox currently selects.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.content.pm.PackageInfo;
import android.view.View;

class InstallClickListener implements View.OnClickListener {
  final InstallerFragment.PackageAdapter adapter;
  final PackageInfo info;

  InstallClickListener(InstallerFragment.PackageAdapter adapter, PackageInfo info) {
    this.adapter = adapter;
    this.info = info;
  }

  @Override
  public void onClick(View view) {
    adapter.fragment.installPackage(this.info);
  }
}
