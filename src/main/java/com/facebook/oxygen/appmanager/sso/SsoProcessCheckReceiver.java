/*
 * Reports back whether a package's process is running, once the ordered broadcast sent by
 * SsoSessionManager completes. When it is running, the receiver asks the manager to recheck the
 * stored employee uid.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;

/**
 * Receives the result of the "is process running" ordered broadcast sent to a dogfooding
 * package.
 */
class SsoProcessCheckReceiver extends BroadcastReceiver {
  private static final String TAG = "SsoSessionManager";
  private static final String IS_PROCESS_RUNNING_EXTRA_KEY = "is_running";

  final SsoSessionManager owner;
  final String packageName;

  SsoProcessCheckReceiver(SsoSessionManager owner, String packageName) {
    this.owner = owner;
    this.packageName = packageName;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Result extras are read without being created, so they are null when no receiver set any, and
    // that counts as not running.
    Bundle extras = getResultExtras(false);
    boolean isRunning =
        extras != null && extras.getBoolean(IS_PROCESS_RUNNING_EXTRA_KEY, false);
    if (isRunning) {
      DebugLogger.debug(TAG, "    %s is running.", packageName);
    } else {
      DebugLogger.debug(TAG, "  %s is NOT running.", packageName);
    }
    // Any exception from the uid check is reported instead of being thrown out of onReceive.
    if (isRunning) {
      try {
        owner.verifyEmployeeUid();
      } catch (Exception ex) {
        owner.errorReporter.get()
            .logError("SsoSessionManager_INVALID_STATE", ex);
      }
    }
  }
}
