/*
 * Opens ReleaseInfoFragment for a tapped release row, passing the same package_name and
 * release_info extras that PackageReleasesFragment itself reads.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.secure.intent.IntentLaunchers;

import java.io.Serializable;

class ItemClickListener implements AdapterView.OnItemClickListener {
  final PackageReleasesFragment fragment;

  ItemClickListener(PackageReleasesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent main = FragmentHostActivity.createIntent(fragment.getContext(), ReleaseInfoFragment.class);

    main.putExtra("package_name", fragment.packageName);
    // The position indexes fragment.releases, the list the adapter draws from, and the release is
    // carried as a Serializable extra.
    main.putExtra("release_info", (Serializable) fragment.releases.get(position));

    IntentLaunchers.getInstance().getLauncher().launchActivity(main, fragment.getContext());
  }
}
