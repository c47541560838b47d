package com.facebook.oxygen.appmanager.ui.dialog;

/** The clicks of the install dialogs: download, cancel the running install, open the app. */
public interface InstallDialogListener {
  void onDownloadClicked();

  void onCancelInstallClicked();

  void onOpenAppClicked();
}
