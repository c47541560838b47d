/*
 * Passes a click on the any-network choice to InstallActivity and keeps no state of its own.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.view.View;

class NetworkAnyHandler implements View.OnClickListener {
  private final InstallActivity activity;

  NetworkAnyHandler(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.switchToAnyNetwork();
  }
}
