/*
 * Primary-button handler for the enable dialog that closes it and then asks the fragment to open
 * the app details settings screen.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class EnableDialogSettingsListener implements View.OnClickListener {
  private final InstallEnableDialogFragment dialog;

  EnableDialogSettingsListener(InstallEnableDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    dialog.openAppDetailsSettings();
  }
}
