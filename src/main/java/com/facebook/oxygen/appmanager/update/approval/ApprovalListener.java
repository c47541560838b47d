package com.facebook.oxygen.appmanager.update.approval;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

/**
 * Listens to update approval requests.
 */
public interface ApprovalListener {

  /** Invoked when an update is waiting for approval. */
  void onApprovalDecided(UpdateInfo update);
}
