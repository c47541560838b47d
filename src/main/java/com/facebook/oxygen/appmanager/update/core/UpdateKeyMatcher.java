/*
 * Matches a non-null update whose snapshot Tritium nonce equals updateKey; a null nonce never
 * matches.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Predicate;

class UpdateKeyMatcher implements Predicate<UpdateInfo> {
  final TritiumCallbackReceiver.TritiumCallbackWorker worker;

  final String updateKey;

  UpdateKeyMatcher(TritiumCallbackReceiver.TritiumCallbackWorker worker, String updateKey) {
    this.worker = worker;
    this.updateKey = updateKey;
  }

  @Override
  public boolean apply(UpdateInfo input) {
    // updateKey is the receiver of equals, so a null nonce gives false instead of throwing.
    return input != null && updateKey.equals(input.getSnapshot().getTritiumNonce());
  }
}
