/*
 * Secondary-button listener that first forwards a cancel, with the dialog, to the fragment's
 * onCancel and then dismisses the fragment.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

/*package private*/ class UniversalUpgradeCancelListener implements View.OnClickListener {
  /*package private*/ final UniversalUpgradeDialogFragment mFragment;
  /*package private*/ final InstallDownloadDialog mDialog;

  UniversalUpgradeCancelListener(
      UniversalUpgradeDialogFragment dialog,
      InstallDownloadDialog updateDialog) {
    mFragment = dialog;
    mDialog = updateDialog;
  }

  @Override
  public void onClick(View v) {
    // This is called directly because dismiss alone does not report a cancel to the host.
    mFragment.onCancel(mDialog);
    mFragment.dismiss();
  }
}
