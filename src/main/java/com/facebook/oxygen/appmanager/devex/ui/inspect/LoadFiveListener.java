/*
 * Raises the fragment's release limit by five and fetches again, so the list grows by up to five
 * releases.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class LoadFiveListener implements View.OnClickListener {
  final PackageReleasesFragment fragment;

  LoadFiveListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.loadMore(5);
  }
}
