/*
 * Reads the two skip-queue checkboxes of a ModuleInfoFragment on each click and asks its update
 * manager to install that fragment's single module of its package with those options.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.collect.ImmutableSet;

class ApprovalOptionsClickListener implements View.OnClickListener {

  final ModuleInfoFragment fragment;

  ApprovalOptionsClickListener(ModuleInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    // The options are built afresh on every click, so the checkbox state at the moment of the
    // click is what gets sent.
    UpdateInfo.UpdateInfoSnapshot approveOptions = UpdateInfo.newBuilder()
        .setSkipDownloadQueue(fragment.skipDownloadQueueBox.isChecked())
        .setSkipInstallQueue(fragment.skipInstallQueueBox.isChecked())
        .build();
    fragment.updateManager.get().installModules(
        fragment.packageName,
        ImmutableSet.of(fragment.moduleName),
        approveOptions);
  }
}
