/*
 * Fetches again with the current limit unchanged, because loadMore(0) adds nothing before starting
 * the fetch.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class RefreshListener implements View.OnClickListener {
  final PackageReleasesFragment fragment;

  RefreshListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.loadMore(0);
  }
}
