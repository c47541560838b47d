package com.facebook.oxygen.appmanager.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;

/**
 * Receives the result of the "is process running" ordered broadcast that {@link SsoService}
 * sends to fb4a, and has the service check the employee session if fb4a is running.
 */
class ProcessCheckReceiver extends BroadcastReceiver {
  private final SsoService service;

  ProcessCheckReceiver(SsoService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // No result extras count as not running.
    Bundle extras = getResultExtras(false);
    if (extras == null || !extras.getBoolean("is_running", false)) {
      DebugLogger.debug(SsoService.logTag, "  fb4a is NOT running.");
      return;
    }
    try {
      service.verifyEmployeeSession();
    } catch (Exception ex) {
      service.errorReporter.report(SsoErrorTags.INVALID_SESSION, "Failed to verify session", ex);
    }
  }
}
