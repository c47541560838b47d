/*
 * Clear-all button listener. It starts clearAllAsync, which wipes the stored settings and rebuilds
 * the list on the IO executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class ClearAllClickListener implements View.OnClickListener {
  final FirstPartySettingsListFragment fragment;

  ClearAllClickListener(FirstPartySettingsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.clearAllAsync();
  }
}
