/*
 * Carries install-status callbacks from a broadcast through a background job queue to the update
 * service. The receiver accepts only the UPDATE_CALLBACK action, logs the intent and hands it to
 * TritiumCallbackWorker, which copies the extras into a new "tritium_install" intent and enqueues
 * it. When the job runs, handleWork looks up the single UpdateInfo matching the NONCE extra and
 * forwards STATUS and STATUS_MESSAGE for that update's id. TritiumCallbackJob names the worker
 * with the same worker id string, so the two ids must stay equal.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.Intent;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.debug.OxpLogModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * A broadcast receiver that receives update callback {@link Intent} broadcasts and hands them to
 * {@link TritiumCallbackWorker}.
 */
public class TritiumCallbackReceiver extends StaticBroadcastReceiver {

  /**
   * Set in prepare; handleIntent fetches its logger and worker through it.
   */
  private InjectionContext injector;

  private static final void injectFromContext(Context context, TritiumCallbackReceiver receiver) {
    injectMe(ServiceLocator.get(context), receiver);
  }

  public static final void injectMe(InjectionContext context, TritiumCallbackReceiver receiver) {
    receiver.injector = new InjectionContext(3, context);
  }

  @Override
  protected void prepare(Context context) {
    injectFromContext(context, this);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    // Only this action is declared, so the receiver handles no other broadcasts.
    return builder.addAction("com.facebook.appmanager.UPDATE_CALLBACK").build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    ((IntentLogger) ServiceLocator.getInstance(1, OxpLogModule.LogProviderIds.errorReporterId, this.injector))
        .logIntentVerbose("TritiumCallbackReceiver", intent, "onReceive()");

    ((TritiumCallbackWorker) ServiceLocator.getInstance(2, BindingIds.BindingKeys.TRITIUM_CALLBACK_WORKER, this.injector))
        .forwardInstallIntent(intent);
  }

  /**
   * Moves callback handling off the receiver into the job queue; each enqueued intent reaches
   * handleWork later.
   */
  public static class TritiumCallbackWorker extends JobWorker {

    public static final Provider createProvider(InjectionContext context) {
      return InjectorRegistry.getProvider(BindingIds.BindingKeys.TRITIUM_CALLBACK_WORKER, context, null);
    }

    public static final TritiumCallbackWorker create(InjectionContext context, Object obj) {
      return new TritiumCallbackWorker(context, ContextProviders.getActivityContext(context));
    }

    private InjectionContext injector;

    public TritiumCallbackWorker(InjectionContext context, Context context2) {
      super(context2);
      this.injector = new InjectionContext(3, context);
    }

    void forwardInstallIntent(Intent intent) {
      // A fresh intent is built with action "tritium_install" and all extras copied, so NONCE,
      // STATUS and STATUS_MESSAGE carry over to the queued job.
      Intent intent2 = new Intent();
      intent2.setAction("tritium_install");
      intent2.putExtras(intent);
      super.enqueue(intent2);
    }

    @Override
    protected void handleWork(Intent intent) {
      // A missing nonce or missing STATUS is logged as a warning and dropped, with no callback
      // sent.
      String stringExtra = intent.getStringExtra("NONCE");
      if (stringExtra == null) {
        ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logWarning("TritiumCallbackWorker_MISSING_NONCE", "No nonce.");
      } else if (!intent.hasExtra("STATUS")) {
        ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logWarning("TritiumCallbackWorker_INVALID_STATUS_CODE", "A valid status code wasn't provided with the broadcast");
      } else {
        // The store is filtered with a matcher built from the nonce, and exactly one match is
        // required.
        List filter = ((UpdateInfoStore) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injector)).filter(new UpdateKeyMatcher(this, stringExtra));
        // Zero matches and several matches both abort, so a duplicated nonce never delivers a
        // callback.
        if (filter.size() != 1) {
          String format = StringUtils.format("Zero or multiple update infos were found for the given nonce: %s", new Object[]{stringExtra});
          ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logWarning("TritiumCallbackWorker_INVALID_UPDATE_INFO", format);
          return;
        }

        UpdateInfo updateInfo = (UpdateInfo) filter.get(0);
        // The -10001 default applies when STATUS is present but cannot be read as an int, and that
        // value is still forwarded; a STATUS of Integer.MIN_VALUE is dropped without a log.
        int intExtra = intent.getIntExtra("STATUS", -10001);
        if (intExtra == Integer.MIN_VALUE) {
          return;
        }

        ((UpdateServiceClient) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_MANAGER2, this.injector)).sendInstallCallback(updateInfo.getUpdateId(), intExtra, intent.getStringExtra("STATUS_MESSAGE"));
      }
    }

    @Override
    protected String getWorkerId() {
      // Must equal TritiumCallbackJob.getWorkerId.
      return "appmanager.update.core.TritiumCallbackWorker";
    }
  }

  /**
   * Job descriptor that supplies TritiumCallbackWorker instances through the injector's provider.
   */
  public static class TritiumCallbackJob extends WorkerInfo {

    public static final TritiumCallbackJob create(InjectionContext context, Object obj) {
      return new TritiumCallbackJob(TritiumCallbackWorker.createProvider(context));
    }

    public TritiumCallbackJob(Provider<TritiumCallbackWorker> workerProvider) {
      super(workerProvider);
    }

    @Override
    public String getWorkerId() {
      return "appmanager.update.core.TritiumCallbackWorker";
    }
  }
}
