/*
 * Runs the fragment's fakeApprovals on the executor thread that picks it up; fakeApprovals asserts
 * that this is not the main thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

class FakeApprovalsTask implements Runnable {
  final NotifTestFragment fragment;

  FakeApprovalsTask(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.fakeApprovals();
  }
}
