/*
 * Opens a module detail screen when a list row is tapped: builds a FragmentHostActivity intent for
 * ModuleInfoFragment carrying the package name and the tapped row's module name, and launches it
 * through the IntentLaunchers launcher.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.secure.intent.IntentLaunchers;

class ModuleItemClickListener implements AdapterView.OnItemClickListener {

  final ModuleDetailFragment fragment;

  ModuleItemClickListener(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    final Intent viewModuleIntent = FragmentHostActivity.createIntent(
        fragment.getContext(),
        ModuleInfoFragment.class
    );

    viewModuleIntent.putExtra("package_name", fragment.packageName);
    // position indexes the adapter's current entries, installed or not, so the name may belong to
    // a module not yet installed.
    viewModuleIntent.putExtra(
        "module_info",
        fragment.adapter.getModuleName(position)
    );
    IntentLaunchers.getInstance().getLauncher().launchActivity(viewModuleIntent, fragment.requireContext());
  }
}
