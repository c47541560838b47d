/*
 * Click handler that asks the fragment to notify the Phoenix service of a config change tagged as
 * user-triggered.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.view.View;

class PhoenixTriggerClickListener implements View.OnClickListener {
  final PhoenixStatusFragment statusFragment;

  PhoenixTriggerClickListener(PhoenixStatusFragment statusFragment) {
    this.statusFragment = statusFragment;
  }

  @Override
  public void onClick(View view) {
    statusFragment.triggerFlow();
  }
}
