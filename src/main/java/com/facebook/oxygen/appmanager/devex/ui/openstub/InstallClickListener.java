/*
 * Forwards clicks on the install button to the fragment's onInstallClicked, which queues
 * InstallCallTask on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.view.View;

class InstallClickListener implements View.OnClickListener {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  InstallClickListener(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.onInstallClicked();
  }
}
