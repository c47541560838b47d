/*
 * Click handler for the refresh button. Each click runs reloadBlacklist, which resyncs the
 * scheduler and reloads the entries.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

  final BlacklistFragment fragment;

  RefreshClickListener(BlacklistFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    this.fragment.reloadBlacklist();
  }
}
