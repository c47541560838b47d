/*
 * Starts a new update operation by picking its first stage from the update's flow and scope and
 * running it. startOperation rejects updates that are not in an initial state, and flows that have
 * no stage, by logging a warning through ErrorLogger and throwing IllegalArgumentException. Only
 * module-scoped updates are supported. INSTALL begins with the inner QueuedDownloadStage, which
 * hands the update to UpdateDownloadManager, and DELETE begins with the injected DeleteQueueStage.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;

import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.core.stage.Stage;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class UpdateStarter {
  private static final Class<?> logTag;
  /**
   * Lazily created singleton; volatile for the double-checked null test in getInstance.
   */
  private static volatile UpdateStarter sInstance;
  private InjectionContext injector;

  static {
    logTag = UpdateStarter.class;
  }

  public static final UpdateStarter getInstance(
      final InjectionContext injectorLike, final Object staticInitIgnored) {
    if (sInstance == null) {
      synchronized (UpdateStarter.class) {
        InjectionContext injectorLike2;
        // Built only when a pooled injection context is obtained; the context is released in
        // finally.
        final PooledInjectionContext pooledApC = PooledInjectionContext.obtain(sInstance, injectorLike);
        if (pooledApC != null) {
          try {
            sInstance = new UpdateStarter(injectorLike2 = injectorLike.getApplicationInjector());
          } finally {
            pooledApC.release();
          }
        }
      }
    }
    return sInstance;
  }

  public UpdateStarter(final InjectionContext injectorLike) {
    this.injector = new InjectionContext(4, injectorLike);
  }

  public void startOperation(final UpdateInfo update) {
    DebugLogger.debug(UpdateStarter.logTag, "Start operation (updateID=%d)", update.getUpdateId());
    // An update that has already progressed cannot be restarted. The warning is logged before the
    // throw, so the attempt is recorded even if the caller catches the exception.
    if (!update.getState().isInitial()) {
      DebugLogger.debug(UpdateStarter.logTag, "start(%d): %s is not an initial state", update.getUpdateId(), update.getState());
      ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logWarning("UPDATE_START_OPERATION_NON_INITIAL_STATE", StringUtils.format("Start non initial operation (%s)", new Object[] { update.getState().name() }));
      throw new IllegalArgumentException("Non initial state");
    }

    final Stage stage = this.getInitialStage2(update);
    // A null stage means this flow and scope pair is not supported.
    if (stage == null) {
      DebugLogger.debug(UpdateStarter.logTag, "No initial stage: operation (flow=%s, scope=%s) not supported", update.getFlow().name(), UpdateInstallerManager.getScope(update));

      ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logWarning("UPDATE_START_OPERATION_UNSUPPORTED_FLOW", StringUtils.format("Operation (flow=%s, scope=%s) not supported", new Object[] { update.getFlow().name(), UpdateInstallerManager.getScope(update) }));

      throw new IllegalArgumentException("Unsupported flow");
    }

    DebugLogger.debug(UpdateStarter.logTag, "Run stage %s (updateID=%d)", stage.getState().name(), update.getUpdateId());
    // The chosen stage receives the update; what happens next depends on that stage.
    stage.run(update);
  }

  private Stage getInitialStage2(final UpdateInfo update) {
    final UpdateInfoContract.Flow flow = update.getFlow();
    final UpdateInfoContract.Scope scope = update.getSnapshot().getScope(UpdateInfoContract.Scope.APP);
    DebugLogger.debug(UpdateStarter.logTag, "getInitialStage(): flow=%s, scope=%s, updateID=%d", flow, scope, update.getUpdateId());
    // APP-scoped updates, and any flow other than INSTALL or DELETE, fall through to null.
    if (scope == UpdateInfoContract.Scope.MODULE) {
      switch (flow) {
        case INSTALL: {
          // A new download stage is created on each call from the injected Context.
          return new QueuedDownloadStage((Context) ServiceLocator.getInstance(0,
                  ContextProviders.ContextResources.firstResourceId, this.injector));
        }
        case DELETE: {
          // The delete flow uses the injected DeleteQueueStage instance instead of creating a new
          // one.
          return (DeleteQueueStage) ServiceLocator.getInstance(1, BindingIds.BindingKeys.DELETE_QUEUE_STAGE, this.injector);
        }
      }
    }
    return null;
  }

  /**
   * An inner, non-static class, so execute can use the outer injector to look up
   * UpdateDownloadManager; the stage's state is QUEUED_DOWNLOAD.
   */
  private final class QueuedDownloadStage extends Stage {
    public QueuedDownloadStage(final Context context) {
      super(context, UpdateInfoContract.UpdateState.QUEUED_DOWNLOAD);
    }

    @Override
    protected void execute(final UpdateInfo update) {
      ((UpdateDownloadManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, UpdateStarter.this.injector))
          .startDownload(update);
    }

    @Override
    protected Stage getNextStage(final UpdateInfo update) {
      // Returns null because no stage follows; further progress comes from the download manager.
      return null;
    }
  }
}
