/*
 * Dialog button handler that starts the disable-and-finish flow on the owning AboutActivity, then
 * dismisses the dialog.
 */
package com.facebook.oxygen.appmanager.ui.about;

import android.content.DialogInterface;

class DisableAppsListener implements DialogInterface.OnClickListener {
  final AboutActivity activity;

  DisableAppsListener(AboutActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.disableAppsAndFinish();
    dialog.dismiss();
  }
}
