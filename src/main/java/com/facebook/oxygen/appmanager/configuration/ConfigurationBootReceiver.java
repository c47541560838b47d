package com.facebook.oxygen.appmanager.configuration;

import android.content.Context;
import android.content.Intent;

import com.facebook.oxygen.appmanager.common.components.receiver.BaseBroadcastReceiver;
import com.facebook.oxygen.appmanager.common.components.receiver.IntentActionsBuilder;
import com.google.common.collect.ds;

/**
 * A broadcast receiver that receives {@link android.content.Intent#ACTION_BOOT_COMPLETED}
 * without executing any logic for it.
 */
public class ConfigurationBootReceiver extends BaseBroadcastReceiver {
  /**
   * Nothing to inject, because handleIntent does no work.
   */
  @Override
  protected void injectDependencies(Context context) {
  }

  @Override
  protected ds<String> getActions(IntentActionsBuilder intentFilterBuilder) {
    // Registers for boot completed only.
    return ds.b(android.content.Intent.ACTION_BOOT_COMPLETED);
  }

  /**
   * The intent is ignored; receiving the broadcast is this receiver's only effect.
   */
  @Override
  protected void handleIntent(Intent intent) {
  }
}
