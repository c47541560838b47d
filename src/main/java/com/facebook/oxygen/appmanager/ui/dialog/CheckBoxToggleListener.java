/*
 * Click handler that flips the check box of an InstallDownloadDialog, so a tap on the text row
 * toggles the box as well.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class CheckBoxToggleListener implements View.OnClickListener {

  private final InstallDownloadDialog dialog;

  CheckBoxToggleListener(InstallDownloadDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.checkBox.setChecked(!dialog.checkBox.isChecked());
  }
}
