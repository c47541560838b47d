/*
 * Click handler for the failure dialog's network settings link that opens the Wi-Fi settings
 * screen through the dialog's injected ActivityNavigator, using the dialog's context.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class NetworkSettingsClickListener implements View.OnClickListener {

  private final InstallFailureDialog dialog;

  NetworkSettingsClickListener(InstallFailureDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    dialog.settingsLauncher.get().startActivity(dialog.getContext(), intent);
  }
}
