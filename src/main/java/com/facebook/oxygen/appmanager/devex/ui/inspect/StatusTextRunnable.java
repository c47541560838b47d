/*
 * Sets the fragment's status line. showStatus posts it to the UI executor, so callers on any
 * thread can report progress.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class StatusTextRunnable implements Runnable {
  final String text;
  final PackagesFragment owner;

  StatusTextRunnable(PackagesFragment owner, String text) {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public void run() {
    this.owner.statusView.setText(this.text);
  }
}
