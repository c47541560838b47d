/*
 * Applies the outcome of the managed-record fetch to the fragment. On success, updateInfos is
 * swapped for the result and the buttons are re-enabled. On failure the list is emptied and a long
 * toast shows the error.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.widget.Toast;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class UpdateFetchCallback implements FutureCallback<List<UpdateInfo>> {
  final NotifTestFragment fragment;

  UpdateFetchCallback(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(List<UpdateInfo> result) {
    fragment.updateInfos.clear();
    fragment.updateInfos.addAll(result);
    fragment.showStatus("Fetch updates ");
    fragment.setButtonsEnabled(true);
  }

  @Override
  public void onFailure(Throwable t) {
    // The buttons are left disabled after a failure, so only a later resume triggers another
    // fetch.
    fragment.updateInfos.clear();
    Toast.makeText(fragment.getContext(),
        "Failed to fetch updates: " + t.toString(),
        Toast.LENGTH_LONG)
        .show();
  }
}
