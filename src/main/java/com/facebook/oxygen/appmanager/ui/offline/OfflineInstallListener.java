package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

/**
 * Listeners are gathered as a set through OfflineInstallModule and called by
 * OfflineInstallListeners on whatever thread reports the outcome.
 */
public interface OfflineInstallListener {
  /** Called when an offline install has failed for good. */
  void onInstallFailed(String packageName);

  /** Called when no release could be found for the package. */
  void onInstallCancelled(String packageName);

  /** Called when the update info for the package has been prepared. */
  void onInstallReady(String packageName, ReleaseInfo releaseInfo, UpdateInfo updateFlowParams);
}
