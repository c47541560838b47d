/*
 * Passes a click on the Wi-Fi-only choice to InstallActivity and keeps no state of its own.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.view.View;

class NetworkWifiHandler implements View.OnClickListener {
  private final InstallActivity activity;

  NetworkWifiHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.switchToWifiOnly();
  }
}
