/*
 * Builds intents for PhoenixService and enqueues them with JobIntentService.enqueueWork under one
 * fixed job id, so every request shares the same job queue. update2, notifyDownloadComplete and
 * notifyConfigChange each create an explicit service intent with an action and extras.
 * createInstallCallbackIntent instead targets PhoenixInstallCompleteReceiver through a one-shot
 * broadcast PendingIntent, and that receiver feeds back into startJob. One instance is kept in a
 * static volatile field set by getInstance.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import androidx.core.app.JobIntentService;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Assertions;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Preconditions;

/**
 * This class is a centralized interface for interacting with {@link PhoenixService}, specifying the
 * service contract how client requests need to be packaged into Intents.
 */
public class PhoenixServiceContract {

  private final Provider<Context> context;
  private final Provider<PhoenixConfig> config;
  private InjectionContext injectionContext;

  public PhoenixServiceContract(InjectionContext injectionScope) {
    this.injectionContext = new InjectionContext(0, injectionScope);
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.config = InjectorRegistry.getProvider(BindingIds.BindingKeys.PHOENIX_CONFIG, injectionContext);
  }

  /**
   * Start Phoenix service to install the specified release, unless the kill switch is enabled.
   */
  public void update2(ReleaseInfo releaseInfo) {
    // The killswitch check runs before the null check, so a null release is ignored silently while
    // the killswitch is on and throws NullPointerException otherwise.
    if (config.get().isKillswitchEnabled()) {
      DebugLogger.info("PhoenixServiceContract", "update(): ignored because kill switch is enabled.");
      return;
    }

    Preconditions.checkNotNull(releaseInfo);

    Intent intent = createServiceIntent("install_version");
    intent.putExtra("release_info", releaseInfo);
    startJob(intent);
  }

  /**
   * The update id goes under phoenix_update_id, the same key that notifyDownloadComplete uses.
   * FLAG_ONE_SHOT lets the returned sender fire only once.
   */
  IntentSender createInstallCallbackIntent(long updateId) {
    Intent intent = new Intent();
    intent.setClass(context.get(), PhoenixInstallCompleteReceiver.class);
    intent.setAction("install_callback");
    intent.putExtra("phoenix_update_id", updateId);

    // If the builder yields null, assertNotNull fails with the given message rather than returning
    // a null sender.
    PendingIntent pendingIntent =
        Assertions.assertNotNull(
            SecurePendingIntent.newBuilder()
                .setIntent(intent, context.get().getClassLoader())
                .internalScope()
                .getBroadcast(context.get(), 0, PendingIntent.FLAG_ONE_SHOT),
            "PendingIntent may be null");
    return pendingIntent.getIntentSender();
  }

  /** This method should be called when download is complete. */
  public void notifyDownloadComplete(
      long updateId,
      int downloadStatus,
      int failureReason) {
    // Status and failure reason are passed as raw ints; how they are read is left to
    // PhoenixManager.onDownloadComplete through the service.
    Intent intent = createServiceIntent("download_complete");
    intent.putExtra("phoenix_update_id", updateId);
    intent.putExtra("download_status", downloadStatus);
    intent.putExtra("download_failure_reason", failureReason);
    startJob(intent);
  }

  /** This method should be called when the configuration changes. */
  public void notifyConfigChange(String reason) {
    Intent intent = createServiceIntent("config_change");
    intent.putExtra("config_change_reason", reason);
    startJob(intent);
  }

  private Intent createServiceIntent(String action) {
    Preconditions.checkNotNull(action);
    // The explicit component means the intent is delivered only to PhoenixService.
    Intent intent = new Intent(context.get(), PhoenixService.class);
    intent.setAction(action);
    return intent;
  }

  /**
   * Package-private so the receiver can enqueue callback intents; it always returns true, and a
   * null intent throws before enqueueing.
   */
  boolean startJob(Intent intent) {
    Preconditions.checkNotNull(intent);
    JobIntentService.enqueueWork(
        context.get(),
        PhoenixService.class,
        JobSchedulerId.PHOENIX_SERVICE_JOB_ID.jobId(),
        intent);
    return true;
  }

  /**
   * volatile so a thread that sees a non-null value also sees a fully constructed instance.
   */
  private static volatile PhoenixServiceContract instance;

  /**
   * Returns the cached instance when set. Otherwise it builds one under the class lock in a scoped
   * child injector. When obtain returns null, nothing is built and the current field value is
   * returned.
   */
  public static final PhoenixServiceContract getInstance(InjectionContext scope, Object unused) {
    if (instance == null) {
      synchronized (PhoenixServiceContract.class) {
        PooledInjectionContext childScope = PooledInjectionContext.obtain(instance, scope);
        if (childScope != null) {
          try {
            InjectionContext childContext = scope.getScopedInjector();
            try {
              InjectorRegistry.enterScope(childContext);
              instance = new PhoenixServiceContract(childContext);
            } finally {
              InjectorRegistry.exitScope();
            }

          } finally {
            // Released in finally, so the pooled context is returned even if construction throws.
            childScope.release();
          }
        }
      }
    }
    return instance;
  }

}
