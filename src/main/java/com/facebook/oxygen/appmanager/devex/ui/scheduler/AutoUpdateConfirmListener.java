/*
 * Handles Confirm in the disable dialog by having the preference flip its checkbox and rebuild the
 * summary.
 */
package com.facebook.oxygen.appmanager.devex.ui.scheduler;

import android.content.DialogInterface;

class AutoUpdateConfirmListener implements DialogInterface.OnClickListener {
  final CheckUpdatesPreference owner;

  AutoUpdateConfirmListener(CheckUpdatesPreference owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.uncheckAndRefresh();
  }
}
