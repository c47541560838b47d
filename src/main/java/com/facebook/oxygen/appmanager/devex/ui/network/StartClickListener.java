/*
 * Click listener for the start button; it calls startTests, which first stops any running test
 * loop.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.view.View;

class StartClickListener implements View.OnClickListener {

  final NetworkTestFragment fragment;

  StartClickListener(NetworkTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.startTests();
  }
}
