/*
 * Click handler for the delete-all button: asks the update service client to delete every split
 * currently installed in the inspected package.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;

class DeleteAllClickListener implements View.OnClickListener {
  final ModuleDetailFragment fragment;

  DeleteAllClickListener(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.modulesManagerProvider.get().deleteModules(
        fragment.packageName,
        new HashSet<>(Arrays.asList(fragment.packageInfo.splitNames)));
  }
}
