/*
 * Primary action of the low-storage dialog that opens the internal storage settings screen through
 * the fragment's ActivityNavigator, using the activity the fragment holds at click time.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Intent;
import android.provider.Settings;

/*package private*/ class LowStorageSettingsListener implements
    InstallFailureDialog.ActionCallback {
  /*package private*/ final LowStorageDialogFragment mFragment;

  LowStorageSettingsListener(LowStorageDialogFragment dialog) {
    mFragment = dialog;
  }

  @Override
  public void onAction() {
    mFragment.navigator.get().startActivity(
        mFragment.getActivity(), new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
  }
}
