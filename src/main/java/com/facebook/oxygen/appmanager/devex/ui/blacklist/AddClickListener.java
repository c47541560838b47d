/*
 * Click handler for the fragment's add button. Each click builds a new AddItemDialog in the
 * fragment's activity and opens it.
 */
package com.facebook.oxygen.appmanager.devex.ui.blacklist;

import android.view.View;

class AddClickListener implements View.OnClickListener {

  final BlacklistFragment fragment;

  AddClickListener(BlacklistFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    this.fragment.new AddItemDialog(this.fragment.getActivity()).open();
  }
}
