/*
 * Click handler that forwards any click on its view to the host fragment's onExit.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.view.View;

class InstallClickListener implements View.OnClickListener {
  final AppDetailsFragment host;

  InstallClickListener(AppDetailsFragment host) {
    this.host = host;
  }

  @Override
  public void onClick(View v) {
    host.onExit();
  }
}
