/*
 * For each given package name, finds the first stored update whose state is not final and records
 * its id in the fragment's updateIds. A package with no such update keeps the 0 that
 * initPackageSpinner placed there before queuing this task.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.List;

class LoadUpdatesTask implements Runnable {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Final package names.
   */
  final String[] packageNames;


  LoadUpdatesTask(OpenStubFragment fragment, String[] packageNames) {
    this.fragment = fragment;
    this.packageNames = packageNames;
  }

  @Override
  public void run() {
    for (String packageName : packageNames) {
      List<UpdateInfo> updateInfoList = fragment.updateInfoStore.get().findByName(packageName);
      if (!updateInfoList.isEmpty()) {
        for (UpdateInfo updateInfo : updateInfoList) {
          // Updates in a final state are skipped, so a finished update is never picked as the
          // package's current one.
          if (updateInfo.getState().isFinal()) {
            continue;
          }
          fragment.updateIds.put(packageName, updateInfo.getUpdateId());
          break;
        }
      }
    }
  }
}
