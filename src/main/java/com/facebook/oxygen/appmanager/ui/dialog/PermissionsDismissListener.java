/*
 * Click handler that dismisses an InstallPermissionsDialog and then calls the caller's
 * RetryListener, so the retry starts with the dialog already closing.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

class PermissionsDismissListener implements View.OnClickListener {
  private final InstallPermissionsDialog dialog;
  private final InstallPermissionsDialog.RetryListener callback;

  PermissionsDismissListener(InstallPermissionsDialog dialog,
      InstallPermissionsDialog.RetryListener callback) {
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    callback.onRetry();
  }
}
