/*
 * Click handler that rebuilds the status text by having the fragment re-read the kill switch,
 * experiment, flow and previous-attempt stores.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.view.View;

class PhoenixRefreshClickListener implements View.OnClickListener {
  final PhoenixStatusFragment statusFragment;

  PhoenixRefreshClickListener(PhoenixStatusFragment statusFragment) {
    this.statusFragment = statusFragment;
  }

  @Override
  public void onClick(View view) {
    statusFragment.refreshStatus();
  }
}
