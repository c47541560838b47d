package com.facebook.oxygen.appmanager.internal.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.debug.log.DebugLog;
import com.facebook.oxygen.appmanager.common.components.receiver.BaseBootReceiver;
import com.facebook.oxygen.appmanager.common.components.receiver.IntentFilterBuilder;
import com.google.common.collect.dd;

/** Logs the callbacks received from the package installer together with their extras. */
public class PackageInstallerCallback extends BaseBootReceiver {
  /**
   * This receiver only logs, so it has nothing to inject.
   */
  @Override
  protected void injectDependencies(Context context) {}

  @Override
  protected dd<String> getIntentActions(IntentFilterBuilder intentFilterBuilder) {
    // The actions are matched literally, as the plain strings "install" and "delete".
    return dd.a("install", "delete");
  }

  @Override
  protected void onReceiveIntent(Intent intent) {
    DebugLog.warn(
        "PackageInstallerCallback", "Received callback from installer: %s", intent.getAction());
    Bundle extras = intent.getExtras();

    // Each extra is logged at warn level, one line per key, showing its value.
    for (String s : extras.keySet()) {
      DebugLog.warn("PackageInstallerCallback", "  %s = %s", s, extras.get(s));
    }
  }
}
