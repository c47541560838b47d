package com.facebook.oxygen.common.packages.selfupdate;

/** Listener for the "my package has been replaced" event of the current package. */
public interface MyPackageUpdatedListener {
  /**
   * Called by MyPackageUpdatedDispatcher. A throw is reported there and the later listeners still
   * run.
   */
  void onMyPackageUpdated();
}
