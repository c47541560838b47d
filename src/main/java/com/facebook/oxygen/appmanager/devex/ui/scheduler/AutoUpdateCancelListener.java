/*
 * Handles Cancel in the disable dialog: refreshSummary resets the summary and checkbox from the
 * stored flag, then the dialog is cancelled.
 */
package com.facebook.oxygen.appmanager.devex.ui.scheduler;

import android.content.DialogInterface;

class AutoUpdateCancelListener implements DialogInterface.OnClickListener {
  final CheckUpdatesPreference owner;

  AutoUpdateCancelListener(CheckUpdatesPreference owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.refreshSummary();
    dialog.cancel();
  }
}
