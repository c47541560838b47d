/*
 * Follows changes to stored updates for InstallActivity. Only onChanged acts; creation, module and
 * deletion events are ignored.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

/** Hands changes of the followed update to the activity, on its main thread. */
class UpdateListenerImpl implements UpdateInfoListener {
  private final InstallActivity activity;

  UpdateListenerImpl(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCreated(UpdateInfo updateInfo, CreationType creationType) {}

  @Override
  public void onChanged(final UpdateInfo updateInfo, Set<String> changes) {
    // The check and the write of mUpdate both happen inside the posted task, so they see the
    // activity's current update.
    activity.runOnUiThread(() -> {
      // Changes to other updates are dropped, as are changes that arrive before any update is
      // followed.
      if (activity.mUpdate != null && activity.mUpdate.getUpdateId() == updateInfo.getUpdateId()) {
        activity.mUpdate = updateInfo;
        // Only a final state moves the screen on; other changes just refresh mUpdate.
        if (updateInfo.isFinal()) {
          activity.handleUpdateState();
        }
      }
    });
  }

  @Override
  public void onModuleChanged(
      UpdateInfo updateInfo, UpdateModuleInfo moduleInfo, Set<String> changedKeys) {}

  @Override
  public void onDeleted(UpdateInfo updateInfo) {}
}
