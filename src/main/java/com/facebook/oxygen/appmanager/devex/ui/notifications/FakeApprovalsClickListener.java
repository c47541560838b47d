/*
 * Passes a click to runFakeApprovals, which queues the approval work on the executor instead of
 * writing to the store on the click thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

class FakeApprovalsClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  FakeApprovalsClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.runFakeApprovals();
  }
}
