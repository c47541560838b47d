/*
 * Forwards clicks on the call button to the fragment's onCallClicked, which queues the selected
 * method call on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.view.View;

class CallButtonListener implements View.OnClickListener {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  CallButtonListener(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.onCallClicked();
  }
}
