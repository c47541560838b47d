/*
 * On click, opens a host activity that shows ModuleDetailFragment for the fragment's package name,
 * passed under the package_name extra.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.Intent;
import android.view.View;

import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.secure.intent.IntentLaunchers;

class ModulesClickListener implements View.OnClickListener {

  final ReleaseInfoFragment fragment;

  ModulesClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    Intent intent = FragmentHostActivity.createIntent(fragment.getContext(), ModuleDetailFragment.class);
    intent.putExtra("package_name", fragment.packageName);
    // requireContext throws if the fragment is no longer attached, whereas getContext above
    // returns null in that case.
    IntentLaunchers.getInstance().getLauncher().launchActivity(intent, fragment.requireContext());
  }
}
