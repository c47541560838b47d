/*
 * Passes a click to startUpdateFlow, which queues an UPDATE flow run on the executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

class UpdateClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  UpdateClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.startUpdateFlow();
  }
}
