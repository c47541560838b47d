/*
 * On click, builds options whose only setting is whether to skip the delete queue, taken from the
 * fragment's checkbox, and asks the update manager to delete the fragment's single module from its
 * package.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.collect.ImmutableSet;

class DeleteOptionsClickListener implements View.OnClickListener {

  final ModuleInfoFragment fragment;

  DeleteOptionsClickListener(ModuleInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    UpdateInfo.UpdateInfoSnapshot deleteOptions = UpdateInfo.newBuilder()
        .setShouldSkip(UpdateInfoContract.Queue.DELETE, fragment.skipDeleteQueueBox.isChecked())
        .build();
    fragment.updateManager.get().deleteModules(
        fragment.packageName,
        ImmutableSet.of(fragment.moduleName),
        deleteOptions);
  }
}
