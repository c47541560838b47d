/*
 * Refresh button handler that reloads the list synchronously, since click callbacks already run on
 * the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
  final InstallerFragment fragment;

  RefreshClickListener(InstallerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    this.fragment.refreshPackages();
  }
}
