/*
 * On tap, reloads the shown package's info with its signatures and stores it in the fragment, then
 * refreshes the fragment's adapter, its counts and its module list from the fields just written.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.pm.PackageManager;
import android.view.View;

class ModuleDetailRefreshClickListener implements View.OnClickListener {
  final ModuleDetailFragment fragment;

  ModuleDetailRefreshClickListener(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    try {
      fragment.packageInfo = fragment.packageManagerProvider.get().getPackageInfo(
          fragment.packageName,
          PackageManager.GET_SIGNATURES
      );
    } catch (PackageManager.NameNotFoundException e) {
      fragment.packageInfo = null;
      //Cool, we handle null package information below
    }
    // The adapter gets the value stored just above, which is null when the package is not
    // installed.
    fragment.adapter.updateEntries(fragment.packageInfo, fragment.moduleNames);
    fragment.updateCounts();
    fragment.fetchModules();
  }
}
