package com.facebook.oxygen.appmanager.download;

/**
 * A runnable that refreshes eligible downloads once zero rating is found to be active.
 */
class ZeroTokenRefreshTask implements Runnable {

  final ZeroTokenRefresher owner;

  ZeroTokenRefreshTask(ZeroTokenRefresher owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Zero rating is checked when the task runs, not when the refresh was scheduled, so nothing
    // changes if it has ended by then.
    if (owner.zeroRatingController.get().isZeroRatingActive()) {
      owner.refreshEligibleDownloads();
    }
  }
}
