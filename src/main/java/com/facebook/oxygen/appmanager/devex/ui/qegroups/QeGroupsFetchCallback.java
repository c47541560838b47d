/*
 * Receives the outcome of the background group fetch and switches the fragment's views between the
 * group list, an explanation and an error text. The progress bar is hidden first in both the
 * success and failure paths. An empty result is explained as the device not belonging to any
 * allocated experiment. That message lists the upper-cased device id, plus the user id when the
 * dogfooder credentials carry one.
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import com.facebook.debug.log.DebugLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;
import java.util.Locale;

class QeGroupsFetchCallback implements FutureCallback<List<QeGroup>> {
  final QeGroupListFragment owner;

  QeGroupsFetchCallback(QeGroupListFragment qeGroupListFragment) {
    this.owner = qeGroupListFragment;
  }

  @Override
  public void onSuccess(List<QeGroup> list) {
    this.owner.progressBar.setVisibility(8);
    // With no groups, the list is hidden (8 is View.GONE) and the info text is shown (0 is
    // View.VISIBLE).
    if (list.isEmpty()) {
      this.owner.listView.setVisibility(8);
      this.owner.infoText.setVisibility(0);
      String uid = this.owner.deviceInfo.get().getUid();
      // Locale.US keeps the upper-casing independent of the device language, so letters such as
      // 'i' map to 'I' everywhere.
      String deviceId = this.owner.deviceId.get().toUpperCase(Locale.US);
      // Without a user id, the shorter message that names only the device id is used.
      if (uid == null) {
        this.owner.infoText.setText(StringUtils.format(
            "No groups are available, since your device doesn't belong to any allocated "
                + "experiments.\n"
            + "Please use the following device id '%s' to whitelist your device on QE page: "
                + "https://qe-console.example/qe2/%s",
            deviceId, this.owner.experimentName));
        return;
      }
      this.owner.infoText.setText(StringUtils.format(
          "No groups are available, since your device doesn't belong to any allocated "
              + "experiments.\n"
          + "Please use the following device id '%s' or user id '%s' to whitelist your device on "
              + "QE page: https://qe-console.example/qe2/%s",
          deviceId, uid, this.owner.experimentName));
      return;
    }
    // Both views are switched here because an earlier fetch on a previous resume may have left the
    // info text showing.
    this.owner.infoText.setVisibility(8);
    this.owner.listView.setVisibility(0);
    this.owner.adapter.setGroups(list);
  }

  @Override
  public void onFailure(Throwable throwable) {
    // The list's visibility is left as it was, so rows from an earlier successful fetch can stay
    // visible under the error text.
    this.owner.progressBar.setVisibility(8);
    this.owner.infoText.setVisibility(0);
    this.owner.infoText.setText(
        "Failed to fetch info about QE. Please check your connection and whether device left "
            + "restricted mode.");
    DebugLogger.error(QeGroupListFragment.TAG,
        "Failed to fetch info about QE. Please check your connection and whether device left "
            + "restricted mode.",
        throwable);
    // The host activity stays open, so the message remains on screen for the user to read.
  }
}
