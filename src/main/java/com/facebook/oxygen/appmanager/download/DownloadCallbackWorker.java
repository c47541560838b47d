/*
 * Runs download-completion work on a job queue. enqueueCallback wraps a download id in a
 * "download_complete" intent and queues it. When the queue later delivers that intent to
 * handleWork, the action is checked and the id is passed to FileDownloader.onDownloadComplete. The
 * nested DownloadCallbackWorkerProvider describes the worker to the queue under the same worker
 * id, using the provider that DownloadModule's resourceIdF key resolves.
 */
package com.facebook.oxygen.appmanager.download;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

/**
 * A worker that updates the download state upon download completion
 */
public class DownloadCallbackWorker extends JobWorker {
  private final com.facebook.inject.Provider<IntentLogger> debugLogger;
  private final com.facebook.inject.Provider<ErrorLogger> errorLogger;
  private final com.facebook.inject.Provider<FileDownloader> fileDownloader;

  /**
   * Builds the worker inside an entered registry scope; the finally block exits that scope even if
   * construction throws.
   */
  public static final DownloadCallbackWorker create(
      final InjectionContext injectorLike, Object value) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new DownloadCallbackWorker(
          injectorLike, ContextProviders.getActivityContext(injectorLike));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Resolves resourceIdF, which DownloadModule maps to the DOWNLOAD_CALLBACK_WORKER key.
   */
  public static final Provider getProvider(final InjectionContext
      injectorLike) {
    return InjectorRegistry.getProvider(
        DownloadModule.DownloadResourceIds.resourceIdF, injectorLike, null);
  }

  public DownloadCallbackWorker(
      final InjectionContext injectorLike,
      final Context context) {
    super(context);
    errorLogger =
        InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionScope);
    fileDownloader =
        InjectorRegistry.getProvider(BindingKeys.FILE_DOWNLOADER, injectionScope);
    debugLogger =
        InjectorRegistry.getProvider(BindingKeys.INTENT_LOGGER, injectionScope);
    injectionScope = new InjectionContext(0, injectorLike);
  }

  /**
   * DownloadCompleteNotifier calls this entry point. The id travels as a long extra under
   * "download_id", and the real work runs later, when the queue hands the intent to handleWork.
   */
  void enqueueCallback(long downloadId) {
    DebugLogger.debug("DownloadCallbackWorker", "enqueueCallback(): downloadId=%d", downloadId);
    Intent intent = new Intent("download_complete");
    intent.putExtra("download_id", downloadId);
    enqueue(intent);
  }

  @Override
  protected void handleWork(Intent intent) {
    debugLogger.get().logIntentVerbose("DownloadCallbackWorker", intent, "onExecuteWork()");
    // Any action other than "download_complete" is not processed; it is only reported as a soft
    // error.
    switch (intent.getAction()) {
      case "download_complete":
        handleDownloadComplete(intent);
        break;
      default:
        errorLogger.get().logSoft("DownloadCallbackWorker_UNKNOWN_ACTION", "Unrecognized action = " + intent.getAction());
    }
  }

  private void handleDownloadComplete(Intent intent) {
    // Without this presence check, getLongExtra would return its default 0, which DownloadIds
    // treats as a valid Android-range id.
    if (!intent.hasExtra("download_id")) {
      errorLogger.get().logWarning("DownloadCallbackWorker_MISSING_DOWNLOAD_ID", "Intent didn't have download id.");
      return;
    }
    long downloadId = intent.getLongExtra("download_id", 0);
    fileDownloader.get().onDownloadComplete(downloadId);
  }

  @Override
  protected String getWorkerId() {
    // Kept identical to the string in DownloadCallbackWorkerProvider.getWorkerId, so both name the
    // same worker.
    return "preloads.appmanager.download.DownloadCallbackWorker";
  }

  public static class DownloadCallbackWorkerProvider extends WorkerInfo {

    public static final DownloadCallbackWorkerProvider create(
        final InjectionContext injectorLike, Object value) {
      return new DownloadCallbackWorkerProvider(DownloadCallbackWorker.getProvider(injectorLike));
    }

    public DownloadCallbackWorkerProvider(
        final com.facebook.inject.Provider<DownloadCallbackWorker> provider) {
      super(provider);
    }

    @Override
    public String getWorkerId() {
      return "preloads.appmanager.download.DownloadCallbackWorker";
    }
  }

  private com.facebook.inject.InjectionContext injectionScope;
}
