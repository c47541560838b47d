/*
 * Click listener for the stop button; it calls stopTests, which clears the run flag so the loop
 * exits.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.view.View;

class StopClickListener implements View.OnClickListener {

  final NetworkTestFragment fragment;

  StopClickListener(NetworkTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.stopTests();
  }
}
