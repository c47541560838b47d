/*
 * Runnable that starts the activity's runChecks, so the checks can be posted or scheduled instead
 * of called inline.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

class DeviceInfoLoadRunnable implements Runnable {
  final DeviceInfoActivity activity;

  DeviceInfoLoadRunnable(DeviceInfoActivity activity) {
    this.activity = activity;
  }

  @Override // java.lang.Runnable
  public void run() {
    this.activity.runChecks();
  }
}
