/*
 * Passes a click to runFakeCompletedUpdates, which queues the work on the executor instead of
 * writing to the store on the click thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

class FakeCompletedClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  FakeCompletedClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.runFakeCompletedUpdates();
  }
}
