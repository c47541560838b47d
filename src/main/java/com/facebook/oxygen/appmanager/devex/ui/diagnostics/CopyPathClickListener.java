/*
 * Click handler for the copy-path button. It holds the canonical report path captured when the
 * button was armed and hands it to the fragment's clipboard copy.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.view.View;

class CopyPathClickListener implements View.OnClickListener {
  final String path;
  final DiagnosticsFragment fragment;

  CopyPathClickListener(final DiagnosticsFragment fragment, final String path) {
    this.fragment = fragment;
    this.path = path;
  }

  public void onClick(final View v) {
    fragment.copyToClipboard(path);
  }
}
