/*
 * Passes a click to startInstallFlow, which queues an INSTALL flow run on the executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

class InstallClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  InstallClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.startInstallFlow();
  }
}
