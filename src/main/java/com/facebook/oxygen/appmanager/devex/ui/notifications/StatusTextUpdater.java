/*
 * Sets the fragment's status line to the message followed by the tracked-record count, with no
 * space between them, e.g. "Faked approvals(updates 5)".
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

class StatusTextUpdater implements Runnable {
  final NotifTestFragment fragment;
  final String text;

  StatusTextUpdater(NotifTestFragment fragment, String text) {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void run() {
    fragment.statusText.setText(text + "(updates " + fragment.updateInfos.size() + ")");
  }
}
