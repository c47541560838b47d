/*
 * Refresh button listener. It calls loadAppsAsync, which rebuilds the list on the IO executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
  final FirstPartySettingsListFragment fragment;

  RefreshClickListener(FirstPartySettingsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.loadAppsAsync();
  }
}
