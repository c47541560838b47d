/*
 * Click handler for the share button. It forwards to the fragment's shareReport.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
  final DiagnosticsFragment fragment;

  ShareClickListener(final DiagnosticsFragment fragment) {
    this.fragment = fragment;
  }

  public void onClick(final View v) {
    fragment.shareReport();
  }
}
