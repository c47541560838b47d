/*
 * Passes a button click to the fragment's cancelAllNotifications. That clears every notification
 * this app has posted.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

class CancelAllClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  CancelAllClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.cancelAllNotifications();
  }
}
