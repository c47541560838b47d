/*
 * Logs at warning level each "install" or "delete" callback it receives, followed by every key and
 * value in the intent's extras. It needs no injected state, so prepare does nothing.
 */
package com.facebook.oxygen.appmanager.internal.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

/** Logs the callbacks received from the package installer together with their extras. */
public class PackageInstallerCallback extends StaticBroadcastReceiver {
  @Override
  protected void prepare(Context context) {}

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    // The builder that is passed in goes unused; the two action names are returned directly.
    return ImmutableSet.of("install", "delete");
  }

  @Override
  protected void handleIntent(Intent intent) {
    DebugLogger.warn(
        "PackageInstallerCallback", "Received callback from installer: %s", intent.getAction());
    Bundle extras = intent.getExtras();

    // Writes one log line per extra, in the bundle's key-set order.
    for (String s : extras.keySet()) {
      DebugLogger.warn("PackageInstallerCallback", "  %s = %s", s, extras.get(s));
    }
  }
}
