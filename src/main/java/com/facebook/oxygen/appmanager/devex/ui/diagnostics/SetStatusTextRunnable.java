/*
 * Sets the fragment's status text. showStatus posts this runnable to the UI executor, so the view
 * changes there and not on the caller's thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

class SetStatusTextRunnable implements Runnable {
  final String text;
  final DiagnosticsFragment fragment;

  SetStatusTextRunnable(final DiagnosticsFragment fragment, final String text) {
    this.fragment = fragment;
    this.text = text;
  }

  public void run() {
    fragment.statusView.setText(text);
  }
}
