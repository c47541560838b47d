/*
 * Runs the fragment's fakeCompletedUpdates on the executor thread that picks it up; that method
 * asserts it is off the main thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

class FakeCompletedTask implements Runnable {
  final NotifTestFragment fragment;

  FakeCompletedTask(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.fakeCompletedUpdates();
  }
}
