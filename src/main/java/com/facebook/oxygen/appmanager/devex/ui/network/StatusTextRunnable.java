/*
 * Runnable posted to the UI executor that sets the fragment's status line to the text captured
 * when it was created.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

class StatusTextRunnable implements Runnable {

  final NetworkTestFragment fragment;
  final String text;

  StatusTextRunnable(NetworkTestFragment fragment, String text) {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void run() {
    fragment.statusText.setText(text);
  }
}
