/*
 * Posted by ReleaseInfoFragment.showStatus to the UI executor, so writes to the status view happen
 * on that executor's thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class SetStatusRunnable implements Runnable {
  final ReleaseInfoFragment fragment;
  final String text;

  SetStatusRunnable(ReleaseInfoFragment fragment, String text) {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void run() {
    fragment.statusView.setText(text);
  }
}
