/*
 * Makes the copy-path button visible on the UI executor, after showCopyPathButton has already
 * given the button the current report path.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class ShowCopyButtonRunnable implements Runnable {
  final DiagnosticsFragment fragment;

  ShowCopyButtonRunnable(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.copyReportPathButton.setVisibility(View.VISIBLE);
  }
}
