/*
 * Makes the share button visible. Both the generation and upload callbacks post it after a
 * successful run.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class ShowShareButtonRunnable implements Runnable {
  final DiagnosticsFragment fragment;

  ShowShareButtonRunnable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.shareDiagnosticsButton.setVisibility(View.VISIBLE);
  }
}
