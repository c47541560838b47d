/*
 * Declares only ACTION_BOOT_COMPLETED, and prepare and handleIntent are both empty, so the boot
 * broadcast is received but has no effect.
 */
package com.facebook.oxygen.appmanager.configuration;

import android.content.Context;
import android.content.Intent;

import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

/**
 * A broadcast receiver that receives {@link android.content.Intent#ACTION_BOOT_COMPLETED}
 * without executing any logic for it.
 */
public class ConfigurationBootReceiver extends StaticBroadcastReceiver {
  @Override
  protected void prepare(Context context) {
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    // Builds the set directly with ImmutableSet.of and does not use the provided builder.
    return ImmutableSet.of(android.content.Intent.ACTION_BOOT_COMPLETED);
  }

  @Override
  protected void handleIntent(Intent intent) {
  }
}
