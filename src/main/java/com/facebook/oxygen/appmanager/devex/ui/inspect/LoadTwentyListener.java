/*
 * Works like the five-release button but adds twenty to the fragment's limit before fetching
 * again.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class LoadTwentyListener implements View.OnClickListener {
  final PackageReleasesFragment fragment;

  LoadTwentyListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.loadMore(20);
  }
}
