/*
 * Click handler for the refresh button that starts a fresh background load of the managed apps
 * through the fragment's requestRefresh.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
  final ManagedAppsFragment fragment;

  RefreshClickListener(ManagedAppsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    ManagedAppsFragment.requestRefresh(fragment);
  }
}
