/*
 * Broadcast receiver for the retry alarm set by InstallQueueManager.scheduleRetry. It declares
 * that single action and, on each delivery, asks the manager to start queued installs; prepare
 * does nothing.
 */
package com.facebook.oxygen.appmanager.update.installqueue;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

/**
 * Receiver to start queued installs
 */
public class InstallQueueResumeReceiver extends StaticBroadcastReceiver {
  private final Provider<InstallQueueManager> installQueueManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);

  @Override
  protected void prepare(Context context) {
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    // Must match the action string set on the intent in scheduleRetry.
    return builder.addAction("com.facebook.appmanager.queuedinstall.retry").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    DebugLogger.info(
        "InstallQueueResumeReceiver",
        "Executing scheduled retry.");
    // The stored retry timestamp is left as is; scheduleRetry treats it as past once the clock has
    // moved beyond it.
    installQueueManager.get().releaseInstallLock();
  }
}
