/*
 * Cancel-button handler for InstallEnableDialogFragment that finishes the given activity instead
 * of only closing the dialog.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.view.View;

class EnableDialogCloseListener implements View.OnClickListener {

  private final InstallEnableDialogFragment dialog;
  private final Activity activity;

  EnableDialogCloseListener(InstallEnableDialogFragment dialog, Activity activity) {
    this.dialog = dialog;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
