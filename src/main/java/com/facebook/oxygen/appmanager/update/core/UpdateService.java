/*
 * Runs as a job-intent service that receives update-management requests as Intents, each carrying
 * one action string, and routes them to injected collaborators such as the update store,
 * installer, download manager, modules manager and consistency checker. processWork waits for
 * initialization, tells listeners a request started, and then dispatchAction picks one handler by
 * action. Every handler first obtains the request's SettableFuture from the future manager and
 * completes it with a value, null or an exception. Bad input is logged and set on the future
 * without throwing, while anything that does throw escapes to processWork, which reports it, fails
 * the future and bumps a counter. All collaborators are looked up through the injector built in
 * onCreate, so onCreate must have run before any work arrives.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.core.stage.QueuedStage;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.init.InitBindings;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.service.OxpJobIntentService;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Iterator;

/**
 * Each request is handled on the thread that calls processWork, and each handler finishes its
 * collaborator calls before returning, so a future is completed by the time processWork calls
 * finishRequest.
 */
public class UpdateService extends OxpJobIntentService {

  /**
   * The class object itself serves as the log tag for every DebugLogger call in this service.
   */
  private static final Class<?> TAG = UpdateService.class;
  
  /**
   * Child injection context created by setInjector. It stays null until onCreate runs, and every
   * ServiceLocator lookup in this class passes it as the context to resolve from.
   */
  private InjectionContext injector;
  
  /**
   * The superclass is created first, then the injector is built from this service's own context;
   * no request can be looked up correctly before this runs.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    setUpInjector(this, this);
  }

  /**
   * Only delegates to the superclass; no extra setup happens when the base context is attached.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }

  /**
   * Drives one request end to end: log, wait for init, notify start, dispatch, then either notify
   * completion or run the failure path, and in both cases call finishRequest on the future
   * manager.
   */
  @Override
  protected void processWork(Intent intent) {
    // getSafeExtras unparcels the extras for the log line, so a broken bundle throws here, before
    // the init gate wait, the start notification and the try block; that request never reaches
    // listeners or the future manager.
    DebugLogger.debug(
        TAG,
        "Service request: %s, extras = %s",
        intent.getAction(),
        getSafeExtras(intent));

    ((InitGate) ServiceLocator.getInstance(0, InitBindings.Keys.initGate, injector)).awaitInitialized();
    ((UpdateServiceListenerDispatcher) ServiceLocator.getInstance(
        7, BindingIds.BindingKeys.SERVICE_REQUEST_OBSERVER, injector)).notifyRequestStarted(intent);

    // Only dispatch and the completion notification sit inside the try. Handlers that reject input
    // set the error on the future and return normally, so such requests still get
    // notifyRequestComplete rather than notifyRequestFailed and do not bump the error counter.
    try {
      dispatchAction(intent);
      ((UpdateServiceListenerDispatcher) ServiceLocator.getInstance(
          7, BindingIds.BindingKeys.SERVICE_REQUEST_OBSERVER, injector)).notifyRequestComplete(intent);
    } catch (Throwable t) {
      // The inner try/finally makes finishRequest run even when reporting, listener notification,
      // setting the exception or the counter increment itself throws.
      try {
        // Network exceptions skip the hard error report but still go through listener
        // notification, future failure and the soft-error counter below.
        if (!((NetworkExceptionManager) ServiceLocator.getInstance(
            9, BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injector)).isNetworkException(t)) {
          reportError("UPDATE_SERVER_REQUEST_FAILED", t, "Failed to process: %s", intent);
        }
        ((UpdateServiceListenerDispatcher) ServiceLocator.getInstance(
            7, BindingIds.BindingKeys.SERVICE_REQUEST_OBSERVER, injector)).notifyRequestFailed(intent, t);
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent).setException(t);
        ((CountersStore) ServiceLocator.getInstance(11, BindingIds.BindingKeys.COUNTERS_STORE, injector))
            .incrementCounter("/soft_error_counter/service_futures/exception_thrown");
      } finally {
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).finishRequest(intent);
      }

      // Returning here keeps the finishRequest call after the catch block from running a second
      // time for a failed request.
      return;
    }

    ((ServiceFutureManager) ServiceLocator.getInstance(
        6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).finishRequest(intent);
  }

  /**
   * Maps the action string to exactly one handler through an ordered chain of exact,
   * case-sensitive comparisons; for example "cancel_id" goes to cancelById and
   * "start_queued_download" to resumeQueuedDownload2.
   */
  private void dispatchAction(Intent intent) {
    // A null action matches no branch, because every comparison calls equals on the constant, so
    // it falls through to the invalid-action branch instead of throwing.
    String action = intent.getAction();

    ((UpdateConsistencyChecker) ServiceLocator.getInstance(
        18, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector)).checkConsistencyOnce();

    // The consistency check above runs before every action, including unknown ones, so a failure
    // there escapes to processWork before any handler starts its future.
    if ("run_pending_tasks".equals(action)) {
      runPendingTasks(intent);
    } else if ("my_package_updated".equals(action)) {
      handleMyPackageUpdated(intent);
    } else if ("package_event".equals(action)) {
      handlePackageEvent(intent);
    } else if ("download_complete".equals(action)) {
      handleDownloadComplete(intent);
    } else if ("multifile_download_complete".equals(action)) {
      handleMultiFileDownloadComplete(intent);
    } else if ("delete_callback".equals(action)) {
      handleDeleteCallback(intent);
    } else if ("install_callback".equals(action)) {
      handleInstallCallback(intent);
    } else if ("start_queued_install".equals(action)) {
      startQueuedInstall(intent);
    } else if ("start_all_queued_installs".equals(action)) {
      startAllQueuedInstalls(intent);
    } else if ("retry_queued_request".equals(action)) {
      retryQueuedRequest(intent);
    } else if ("retry_all_queued_requests".equals(action)) {
      retryAllQueuedRequests(intent);
    } else if ("approve_update".equals(action)) {
      approveUpdate(intent);
    } else if ("check_updates".equals(action)) {
      checkUpdates(intent);
    } else if ("install_version".equals(action)) {
      installVersion(intent);
    } else if ("cancel_package_name".equals(action)) {
      cancelByPackageName(intent);
    } else if ("cancel_id".equals(action)) {
      cancelById(intent);
    } else if ("delete_package".equals(action)) {
      deletePackage(intent);
    } else if ("start_operation".equals(action)) {
      startOperation(intent);
    } else if ("install_modules".equals(action)) {
      installModules(intent);
    } else if ("delete_modules".equals(action)) {
      deleteModules(intent);
    } else if ("check_consistency".equals(action)) {
      checkConsistency(intent);
    } else if ("check_consistency_package_name".equals(action)) {
      checkConsistencyByPackageName(intent);
    } else if ("check_consistency_id".equals(action)) {
      checkConsistencyById(intent);
    } else if ("start_queued_download".equals(action)) {
      resumeQueuedDownload2(intent);
    } else if ("retry_install_from_storage".equals(action)) {
      retryInstallFromStorage(intent);
    } else if ("update_network_restrictions_id".equals(action)) {
      updateNetworkRestrictionsById(intent);
    } else if ("update_network_restrictions_package_name".equals(action)) {
      updateNetworkRestrictionsByPackageName(intent);
    } else {
      // An unknown action is logged as a soft error and the future is failed with
      // IllegalArgumentException instead of throwing, so processWork sees a normal return and
      // reports the request as complete.
      logError("UPDATE_INVALID_ACTION", "Invalid action: %s", action);
      ((ServiceFutureManager) ServiceLocator.getInstance(
          6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent).setException(
          new IllegalArgumentException("Action not supported: " + intent));
    }
  }
  
  /**
   * Drains the serial task executor's queue inside this request and completes the future with null
   * once draining returns; if draining throws, processWork fails the future instead.
   */
  private void runPendingTasks(Intent intent) {
    DebugLogger.debug(TAG, "onRunPendingTasks()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);
    ((SerialTaskExecutor) ServiceLocator.getInstance(
        8, BindingIds.BindingKeys.SERIAL_TASK_EXECUTOR, injector)).drainQueue();
    serviceFuture.set(null);
  }

  /**
   * Forwards the self-update notification to the installer and completes the future with null; the
   * intent carries no extras this handler reads.
   */
  private void handleMyPackageUpdated(Intent intent) {
    DebugLogger.debug(TAG, "onMyPackageUpdated()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);
    ((UpdateInstaller) ServiceLocator.getInstance(
        16, BindingIds.BindingKeys.UPDATE_INSTALLER, injector)).onMyPackageReplaced2();
    serviceFuture.set(null);
  }

  /**
   * Fans one package event out to both the update manager and the modules manager, in that order,
   * using the same package name.
   */
  private void handlePackageEvent(Intent intent) {
    DebugLogger.debug(TAG, "onPackageEvent()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    // StringUtils.isEmpty rejects both a missing extra and an empty string, so "" never reaches
    // the managers; the error is hard-reported.
    if (StringUtils.isEmpty(packageName)) {
      reportError("UPDATE_INVALID_PACKAGE_NAME", "Missing package name.");
      serviceFuture.setException(new IllegalStateException("Package name was not specified."));
      return;
    }

    ((UpdateManager) ServiceLocator.getInstance(
        2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector)).onPackageEvent(packageName);
    ((ModulesManager) ServiceLocator.getInstance(
        3, BindingIds.BindingKeys.MODULES_MANAGER, injector)).onPackageEvent(packageName);
    serviceFuture.set(null);
  }

  /**
   * Resolves a finished download in three steps: download id to DownloadInfo, the DownloadInfo's
   * recorded update id to UpdateInfo, and then either the whole update or one module of it. Any
   * missing link fails the future and stops.
   */
  private void handleDownloadComplete(Intent intent) {
    DebugLogger.debug(TAG, "onDownloadComplete()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    // An absent extra yields -1, which is passed to the downloader unchanged; an id the downloader
    // does not know produces an absent Optional and an IllegalStateException on the future.
    long downloadId = intent.getLongExtra("download_id", -1L);
    Optional<DownloadInfo> maybeDownloadInfo =
        ((FileDownloader) ServiceLocator.getInstance(
            1, BindingIds.BindingKeys.FILE_DOWNLOADER, injector)).getDownloadInfo(downloadId);
    if (!maybeDownloadInfo.isPresent()) {
      DebugLogger.debug(TAG, "onDownloadComplete(): download not found.");
      serviceFuture.setException(
          new IllegalStateException("Download does not exist: " + downloadId));
      return;
    }
    DownloadInfo downloadInfo = maybeDownloadInfo.get();

    // The update id comes from the download's own extras, not from the intent, so the link from
    // download to update is whatever was stored when the download was created.
    long updateId = downloadInfo.extras.getLong("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }

    long moduleId = downloadInfo.extras.getLong("module_id", -1L);
    // A module id of -1, which is also the default when none was stored, means the download
    // belongs to the update as a whole; any other value routes to the per-module callback.
    if (moduleId == -1L) {
      UpdateInfo updateInfo = maybeUpdateInfo.get();
      ((UpdateDownloadManager) ServiceLocator.getInstance(
          14, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector)).onDownloadComplete(
          updateInfo, downloadInfo);
    } else {
      UpdateModuleInfo moduleInfo = null;
      // Linear scan over the update's events, each treated as an UpdateModuleInfo; the first one
      // whose module id matches wins, so a duplicate id later in the list is never chosen.
      Iterator<?> iterator = maybeUpdateInfo.get().getEvents().iterator();
      while (iterator.hasNext()) {
        UpdateModuleInfo tempInfo = (UpdateModuleInfo) iterator.next();
        if (tempInfo.getModuleId() == moduleId) {
          moduleInfo = tempInfo;
          break;
        }
      }
      // A stored module id that matches no event is hard-reported with both ids, for example "No
      // such module id: 12:3", and the future fails.
      if (moduleInfo == null) {
        reportError(
            "UPDATE_INVALID_MODULE_ID",
            "No such module id: %d:%d",
            updateId,
            moduleId);
        serviceFuture.setException(
          new IllegalStateException("Module does not exist: " + moduleId));
        return;
      }

      ((UpdateDownloadManager) ServiceLocator.getInstance(
          14, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector)).onModuleDownloadComplete(
          maybeUpdateInfo.get(),
          moduleInfo,
          downloadInfo);
    }

    serviceFuture.set(null);
  }

  /**
   * Like handleDownloadComplete, but for a multi-file download: the update id is read from the
   * multi-file downloader's state, and the download record is fetched only after the update has
   * been found.
   */
  private void handleMultiFileDownloadComplete(Intent intent) {
    DebugLogger.debug(TAG, "onMultiFileDownloadComplete()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    // An absent extra gives -1, which is passed straight to getState and later to
    // getMultiFileDownload.
    long multiFileDownloadId = intent.getLongExtra("multifile_download_id", -1L);
    // Finding associated update id from multi-file state, which is where
    // it's stored.
    long updateId = ((MultiFileDownloader) ServiceLocator.getInstance(
        10, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injector))
        .getState(multiFileDownloadId)
        .getLong("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }

    // The downloader is asked a second time with the same id, this time for the download record
    // that the download manager needs.
    MultiFileDownloadInfo multiFile = ((MultiFileDownloader) ServiceLocator.getInstance(
        10, BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injector))
        .getMultiFileDownload(multiFileDownloadId);
    UpdateInfo updateInfo = maybeUpdateInfo.get();
    ((UpdateDownloadManager) ServiceLocator.getInstance(
        14, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector)).onMultiFileDownloadComplete(
        updateInfo, multiFile);

    serviceFuture.set(null);
  }

  /**
   * Passes the result of a delete back to the installer manager together with the stored update;
   * the future is completed with null once that call returns.
   */
  private void handleDeleteCallback(Intent intent) {
    DebugLogger.debug(TAG, "onDeleteCallback()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }
    UpdateInfo updateInfo = maybeUpdateInfo.get();

    // When the intent has no error code, the fixed default below is passed on instead; the error
    // message may be null when that extra is missing.
    int errorCode = intent.getIntExtra(
        "error_code",
        -10001);
    String errorMessage = intent.getStringExtra("error_message");
    ((UpdateInstallerManager) ServiceLocator.getInstance(
        12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onDeleteCallback(
        updateInfo,
        errorCode,
        errorMessage);

    serviceFuture.set(null);
  }

  /**
   * Same shape as handleDeleteCallback, but the result goes to the installer's install-complete
   * handler instead of the installer manager.
   */
  private void handleInstallCallback(Intent intent) {
    DebugLogger.debug(TAG, "onInstallCallback()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }
    UpdateInfo updateInfo = maybeUpdateInfo.get();

    int errorCode = intent.getIntExtra(
        "error_code",
        -10001);
    String errorMessage = intent.getStringExtra("error_message");
    ((UpdateInstaller) ServiceLocator.getInstance(
        16, BindingIds.BindingKeys.UPDATE_INSTALLER, injector)).onInstallComplete3(
        updateInfo,
        errorCode,
        errorMessage);

    serviceFuture.set(null);
  }

  /**
   * Starts one queued install for a stored update; force defaults to false when the extra is
   * missing and is passed through unchanged.
   */
  private void startQueuedInstall(Intent intent) {
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }

    boolean force = intent.getBooleanExtra("force", false);
    ((InstallScheduler) ServiceLocator.getInstance(
        15, BindingIds.BindingKeys.INSTALL_SCHEDULER, injector)).startQueuedInstall2(
        maybeUpdateInfo.get(),
        force);

    serviceFuture.set(null);
  }

  /**
   * Starts every queued install at once; no update id is read, only the force flag, which defaults
   * to false.
   */
  private void startAllQueuedInstalls(Intent intent) {
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    boolean force = intent.getBooleanExtra("force", false);
    ((InstallScheduler) ServiceLocator.getInstance(
        15, BindingIds.BindingKeys.INSTALL_SCHEDULER, injector)).startQueuedInstalls(force);

    serviceFuture.set(null);
  }

  /**
   * Hands a stored update to the operation starter, then completes the future with null.
   */
  private void startOperation(Intent intent) {
    DebugLogger.debug(TAG, "onStartOperation()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }

    ((UpdateStarter) ServiceLocator.getInstance(
        19, BindingIds.BindingKeys.OPERATION_STARTER, injector)).startOperation(maybeUpdateInfo.get());

    serviceFuture.set(null);
  }

  /**
   * Validates in a fixed order, update id, then queue id, then a registered stage for that queue,
   * and fails the future at the first check that does not pass, so later extras are not read for a
   * bad request.
   */
  private void retryQueuedRequest(Intent intent) {
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }

    // An absent queue extra gives -1, which fromIntSafe converts like any other int; only an int
    // with a matching Queue constant continues.
    int queueId = intent.getIntExtra("queue", -1);
    Optional<UpdateInfoContract.Queue> queue = UpdateInfoContract.Queue.fromIntSafe(queueId);
    if (!queue.isPresent()) {
      reportError("UPDATE_INVALID_QUEUE_ID", "No such queue: %d", queueId);
      serviceFuture.setException(new IllegalStateException("Queue does not exist: " + queueId));
      return;
    }

    QueuedStage queueStage = ((QueueStageProvider) ServiceLocator.getInstance(
        17, BindingIds.BindingKeys.QUEUE_STAGE_REGISTRY, injector))
        .getStageForQueue(queue.get());
    // A valid queue can still lack a registered stage; the error then names the queue constant,
    // for example Queue stage for "NAME" does not exist.
    if (queueStage == null) {
      reportError("UPDATE_UNSUPPORTED_QUEUE", "No queue stage for: %s", queue.get().name());
      serviceFuture.setException(new IllegalStateException(
          String.format("Queue stage for \"%s\" does not exist", queue.get().name())));
      return;
    }

    boolean force = intent.getBooleanExtra("force", false);
    // force defaults to false and goes to the stage together with the stored update.
    queueStage.startQueuedRequest2(maybeUpdateInfo.get(), force);

    serviceFuture.set(null);
  }

  /**
   * Same queue and stage checks as retryQueuedRequest but with no update id, then restarts
   * everything waiting in that stage's queue.
   */
  private void retryAllQueuedRequests(Intent intent) {
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    int queueId = intent.getIntExtra("queue", -1);
    Optional<UpdateInfoContract.Queue> queue = UpdateInfoContract.Queue.fromIntSafe(queueId);
    if (!queue.isPresent()) {
      reportError("UPDATE_INVALID_QUEUE_ID", "No such queue: %d", queueId);
      serviceFuture.setException(new IllegalStateException("Queue does not exist: " + queueId));
      return;
    }

    QueuedStage queueStage = ((QueueStageProvider) ServiceLocator.getInstance(
        17, BindingIds.BindingKeys.QUEUE_STAGE_REGISTRY, injector))
        .getStageForQueue(queue.get());
    if (queueStage == null) {
      reportError("UPDATE_UNSUPPORTED_QUEUE", "No queue stage for: %s", queue.get().name());
      serviceFuture.setException(new IllegalStateException(
          String.format("Queue stage for \"%s\" does not exist", queue.get().name())));
      return;
    }

    boolean force = intent.getBooleanExtra("force", false);
    queueStage.startAllQueued(force);

    serviceFuture.set(null);
  }
  
  /**
   * Records a user approval decision for a stored update and passes the caller's initial extras
   * through to the approver.
   */
  private void approveUpdate(Intent intent) {
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalStateException("Update does not exist: " + updateId));
      return;
    }
    UpdateInfo updateInfo = maybeUpdateInfo.get();

    // A missing approval extra defaults to the int value of PENDING, so a request without a
    // decision is forwarded as pending rather than rejected.
    int approvalInt =
        intent.getIntExtra("approval", UpdateInfoContract.Approval.PENDING.asInt());
    Bundle editableExtrasBundle = intent.getBundleExtra("initial_extras");
    // The initial extras bundle is wrapped as read, with no presence check, unlike flow and policy
    // in installVersion.
    Extras editableExtras = new Extras(editableExtrasBundle);

    UpdateInfoContract.Approval approval = UpdateInfoContract.Approval.fromInt(approvalInt);
    ((UpdateApprover) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_APPROVER, injector))
        .onUserApprovalComplete(updateInfo, approval, editableExtras);

    serviceFuture.set(null);
  }

  /**
   * Takes no extras; the future carries whatever checkUpdates2 returns.
   */
  private void checkUpdates(Intent intent) {
    DebugLogger.debug(TAG, "onCheckUpdates()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    serviceFuture.set(
        ((UpdateManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector))
            .checkUpdates2());
  }

  /**
   * Starts an install from either a full release description or just a package name, with a
   * required flow and policy.
   */
  private void installVersion(Intent intent) {
    DebugLogger.debug(TAG, "onInstallVersion()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    Bundle extras = intent.getExtras();
    if (extras == null) {
      logError("UPDATE_INVALID_EXTRAS", "No extras: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No intent extras."));
      return;
    }

    // containsKey is checked first because Bundle.getInt returns 0 for a missing key, which would
    // make an absent flow or policy look like the value 0.
    if (!extras.containsKey("flow")) {
      logError("UPDATE_INVALID_FLOW", "No flow: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No flow specified."));
      return;
    }

    if (!extras.containsKey("policy")) {
      logError("UPDATE_INVALID_POLICY", "No policy: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No policy specified."));
      return;
    }

    int flowInt = extras.getInt("flow");
    int policyInt = extras.getInt("policy");
    Bundle editableExtrasBundle = extras.getBundle("initial_extras");
    Extras editableExtras = new Extras(editableExtrasBundle);
    UpdateInfoContract.Flow flow = UpdateInfoContract.Flow.fromInt(flowInt);
    UpdateInfoContract.Policy policy = UpdateInfoContract.Policy.fromInt(policyInt);

    String packageName = intent.getStringExtra("package_name");
    ReleaseInfo releaseInfo = (ReleaseInfo) intent.getSerializableExtra("release_info");

    // Release info takes precedence: when both release_info and package_name are present, only
    // installRelease is called and the package name is ignored. With neither present the request
    // is rejected.
    if (releaseInfo != null) {
      serviceFuture.set(
          ((UpdateManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector))
              .installRelease(releaseInfo, flow, policy, editableExtras));
    } else if (packageName != null) {
      serviceFuture.set(
          ((UpdateManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector))
              .installPackage(packageName, flow, policy, editableExtras));
    } else {
      logError("UPDATE_INVALID_EXTRAS", "No package name and no release info: %s", intent);
      serviceFuture.setException(
          new IllegalArgumentException("No release or package name specified."));
    }
  }

  /**
   * Only a null package name is rejected, so an empty string passes through. The cancellation
   * reason may be null, and the future holds the installer manager's getUpdatesForPackage result.
   */
  private void cancelByPackageName(Intent intent) {
    DebugLogger.debug(TAG, "onCancelByPackageName()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    String cancellationReason = intent.getStringExtra("cancellation_reason");
    if (packageName == null) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(
          new IllegalArgumentException("No package name specified."));
      return;
    }

    serviceFuture.set(
        ((UpdateInstallerManager) ServiceLocator.getInstance(
            12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
            .getUpdatesForPackage(packageName, cancellationReason));
  }

  /**
   * Looks up a stored update and asks the installer manager to cancel it; the future holds the
   * boolean that cancelUpdate returns.
   */
  private void cancelById(Intent intent) {
    DebugLogger.debug(TAG, "onCancelById()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    // hasExtra is checked first so a missing id is reported as missing instead of being looked up
    // as the -1 default.
    if (!intent.hasExtra("update_id")) {
      logError("UPDATE_INVALID_UPDATE_ID", "No update id: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No update id specified."));
      return;
    }

    long updateId = intent.getLongExtra("update_id", -1L);
    String cancellationReason = intent.getStringExtra("cancellation_reason");

    Optional<UpdateInfo> maybeUpdateInfo = ((UpdateInfoStore) ServiceLocator.getInstance(
        4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
        .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalArgumentException("Invalid update id: " + updateId));
      return;
    }

    boolean canceled = ((UpdateInstallerManager) ServiceLocator.getInstance(
        12, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
        .cancelUpdate(maybeUpdateInfo.get(), cancellationReason);

    serviceFuture.set(canceled);
  }

  /**
   * Forwards the package name and initial extras to the update manager, and the future holds
   * deletePackage2's return value. Only null is rejected, not an empty name.
   */
  private void deletePackage(Intent intent) {
    DebugLogger.debug(TAG, "onDeletePackage()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    if (packageName == null) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No package name specified."));
      return;
    }

    Bundle editableExtrasBundle = intent.getBundleExtra("initial_extras");
    Extras editableExtras = new Extras(editableExtrasBundle);

    serviceFuture.set(
        ((UpdateManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector))
            .deletePackage2(packageName, editableExtras));
  }

  /**
   * Requires a package name and a module-name array, then installs those modules through the
   * modules manager; the future holds its return value.
   */
  private void installModules(Intent intent) {
    DebugLogger.debug(TAG, "onInstallModules()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    if (packageName == null) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No package name specified."));
      return;
    }

    // The array is copied into an ImmutableSet, so duplicate names collapse, for example ["a",
    // "b", "a"] becomes {a, b}; a null entry makes copyOf throw, which reaches processWork.
    String[] moduleNamesArray = intent.getStringArrayExtra("module_names");
    if (moduleNamesArray == null) {
      logError("UPDATE_INSTALL_SPLITS_FAILURE", "No module names: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No module names specified."));
      return;
    }

    Bundle initialExtrasBundle = intent.getBundleExtra("initial_extras");
    Extras initialExtras = new Extras(initialExtrasBundle);

    serviceFuture.set(((ModulesManager) ServiceLocator.getInstance(
        3, BindingIds.BindingKeys.MODULES_MANAGER, injector))
        .installModules(packageName, ImmutableSet.copyOf(moduleNamesArray), initialExtras));
  }

  /**
   * Mirror of installModules that calls deleteModules and logs its own event name when the module
   * names are missing.
   */
  private void deleteModules(Intent intent) {
    DebugLogger.debug(TAG, "onDeleteModules()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    if (packageName == null) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No package name specified."));
      return;
    }

    String[] moduleNamesArray = intent.getStringArrayExtra("module_names");
    if (moduleNamesArray == null) {
      logError("UPDATE_DELETE_SPLITS_FAILURE", "No module names: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No module names specified."));
      return;
    }

    Bundle initialExtrasBundle = intent.getBundleExtra("initial_extras");
    Extras initialExtras = new Extras(initialExtrasBundle);

    serviceFuture.set(((ModulesManager) ServiceLocator.getInstance(
        3, BindingIds.BindingKeys.MODULES_MANAGER, injector))
        .deleteModules(packageName, ImmutableSet.copyOf(moduleNamesArray), initialExtras));
  }

  /**
   * Runs the full consistency check across everything the checker covers and completes the future
   * with null.
   */
  private void checkConsistency(Intent intent) {
    DebugLogger.debug(TAG, "onCheckConsistency()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);
    ((UpdateConsistencyChecker) ServiceLocator.getInstance(18, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
        .checkAllConsistency();
    serviceFuture.set(null);
  }

  /**
   * Checks consistency for one package name and completes the future with null; only a null name
   * is rejected.
   */
  private void checkConsistencyByPackageName(Intent intent) {
    DebugLogger.debug(TAG, "onCancelByPackageName()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    if (packageName == null) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(
          new IllegalArgumentException("No package name specified."));
      return;
    }

    ((UpdateConsistencyChecker) ServiceLocator.getInstance(18, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
        .checkConsistencyForPackage(packageName);
    serviceFuture.set(null);
  }

  /**
   * Checks a single stored update; the future holds checkUpdateSafely's boolean rather than null.
   */
  private void checkConsistencyById(Intent intent) {
    DebugLogger.debug(TAG, "onCheckConsistencyById()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    if (!intent.hasExtra("update_id")) {
      logError("UPDATE_INVALID_UPDATE_ID", "No update id: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No update id specified."));
      return;
    }

    long updateId = intent.getLongExtra("update_id", -1L);

    Optional<UpdateInfo> maybeUpdateInfo = ((UpdateInfoStore) ServiceLocator.getInstance(
        4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
        .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalArgumentException("Invalid update id: " + updateId));
      return;
    }

    boolean success =
        ((UpdateConsistencyChecker) ServiceLocator.getInstance(18, BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
            .checkUpdateSafely(maybeUpdateInfo.get());
    serviceFuture.set(success);
  }

  /**
   * Serves the "start_queued_download" action: after the id is confirmed present and stored, the
   * download manager resumes that update's queued download, and the future completes with null.
   */
  private void resumeQueuedDownload2(Intent intent) {
    DebugLogger.debug(TAG, "resumeQueuedDownload()");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    if (!intent.hasExtra("update_id")) {
      logError("UPDATE_INVALID_UPDATE_ID", "No update id: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No update id specified."));
      return;
    }

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo = ((UpdateInfoStore) ServiceLocator.getInstance(
        4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
        .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(new IllegalArgumentException("Invalid update id: " + updateId));
      return;
    }

    ((UpdateDownloadManager) ServiceLocator.getInstance(
        14, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER, injector))
        .resumeQueuedDownload(maybeUpdateInfo.get());
    serviceFuture.set(null);
  }

  /**
   * Validates the update id and completes the future with the stored UpdateInfo itself; no
   * collaborator other than the update store is called.
   */
  private void retryInstallFromStorage(Intent intent) {
    DebugLogger.debug(TAG, "retryInstallFromStorage");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    if (!intent.hasExtra("update_id")) {
      logError("UPDATE_INVALID_UPDATE_ID", "No update id: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No update id specified"));
      return;
    }

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(
          new IllegalArgumentException("Invalid update id: " + updateId));
      return;
    }

    serviceFuture.set(maybeUpdateInfo.get());
  }

  /**
   * Requires a stored update plus both network flags, then the future holds the update manager's
   * isUpdateEligible result for those flags.
   */
  private void updateNetworkRestrictionsById(Intent intent) {
    DebugLogger.debug(TAG, "onUpdateNetworkUsageRestrictionsById");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    if (!intent.hasExtra("update_id")) {
      logError("UPDATE_INVALID_UPDATE_ID", "No update id: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No update id specified"));
      return;
    }

    long updateId = intent.getLongExtra("update_id", -1L);
    Optional<UpdateInfo> maybeUpdateInfo =
        ((UpdateInfoStore) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .get(updateId);
    if (!maybeUpdateInfo.isPresent()) {
      reportError("UPDATE_INVALID_UPDATE_ID", "No such update: %d", updateId);
      serviceFuture.setException(
          new IllegalArgumentException("Invalid update id: " + updateId));
      return;
    }
    // Both flags must be present. hasExtra is used because getBooleanExtra would quietly return
    // false for a missing one; for example, an intent with only allow_over_metered is rejected and
    // hard-reported.
    if (!intent.hasExtra("allow_over_metered") ||
        !intent.hasExtra("allow_over_roaming")) {
      reportError("UPDATE_INVALID_NETWORK_PARAMS",
          "Missing network usage parameters: %s", intent);
      serviceFuture.setException(
          new IllegalArgumentException("Missing network usage parameters."));
      return;
    }
    final boolean allowOverMetered = intent.getBooleanExtra("allow_over_metered", false);
    final boolean allowOverRoaming = intent.getBooleanExtra("allow_over_roaming", false);
    serviceFuture.set(((UpdateManager) ServiceLocator.getInstance(
        2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector)).isUpdateEligible(maybeUpdateInfo.get(),
        allowOverMetered,
        allowOverRoaming));
  }

  /**
   * Package-name variant of updateNetworkRestrictionsById: TextUtils.isEmpty rejects both null and
   * "", the same two-flag rule applies, and the future holds the update manager's
   * getUpdatesForPackage result for that package and those flags.
   */
  private void updateNetworkRestrictionsByPackageName(Intent intent) {
    DebugLogger.debug(TAG, "onUpdateNetworkUsageRestrictionsByPackageName");
    SettableFuture<Object> serviceFuture =
        ((ServiceFutureManager) ServiceLocator.getInstance(
            6, BindingIds.BindingKeys.SERVICE_FUTURE_MANAGER, injector)).startRequest(intent);

    String packageName = intent.getStringExtra("package_name");
    if (TextUtils.isEmpty(packageName)) {
      logError("UPDATE_INVALID_PACKAGE_NAME", "No package name: %s", intent);
      serviceFuture.setException(new IllegalArgumentException("No package name specified."));
      return;
    }
    if (!intent.hasExtra("allow_over_metered") ||
        !intent.hasExtra("allow_over_roaming")) {
      reportError("UPDATE_INVALID_NETWORK_PARAMS",
          "Missing network usage parameters: %s", intent);
      serviceFuture.setException(
          new IllegalArgumentException("Missing network usage parameters."));
      return;
    }
    final boolean allowOverMetered = intent.getBooleanExtra("allow_over_metered", false);
    final boolean allowOverRoaming = intent.getBooleanExtra("allow_over_roaming", false);
    serviceFuture.set(
        ((UpdateManager) ServiceLocator.getInstance(
            2, BindingIds.BindingKeys.UPDATE_MANAGER_CORE, injector)).getUpdatesForPackage(packageName,
            allowOverMetered,
            allowOverRoaming));
  }

  /**
   * Hard-error path: formats the message once, writes it to the debug log with the throwable, and
   * sends the same event, message and throwable to the error logger's logError. The throwable may
   * be null.
   */
  private void reportError(String event, Throwable t, String format, Object... args) {
    String message = StringUtils.format(format, args);
    DebugLogger.error(TAG, t, message);
    ((ErrorLogger) ServiceLocator.getInstance(5, BindingIds.BindingKeys.ERROR_LOGGER, injector))
        .logError(event, message, t);
  }

  /**
   * Overload without a throwable, passing null for it; used for input and lookup errors.
   */
  private void reportError(String event, String format, Object... args) {
    reportError(event, null, format, args);
  }

  /**
   * Soft-error counterpart of reportError: same formatting and debug logging, but it goes to the
   * error logger's logSoftError.
   */
  private void logError(String event, Throwable t, String format, Object... args) {
    String message = StringUtils.format(format, args);
    DebugLogger.error(TAG, t, message);
    ((ErrorLogger) ServiceLocator.getInstance(5, BindingIds.BindingKeys.ERROR_LOGGER, injector))
        .logSoftError(event, message, t);
  }

  /**
   * Overload without a throwable, passing null for it, used for missing-extras and invalid-action
   * errors.
   */
  private void logError(String event, String format, Object... args) {
    logError(event, null, format, args);
  }

  /**
   * Returns the intent's extras for logging, substituting an empty Bundle when there are none,
   * after forcing them to unparcel.
   */
  private Bundle getSafeExtras(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      extras = new Bundle();
    }
    try {
      // Reading the key set unparcels the extras, so broken extras fail here.
      extras.keySet();
      return extras;
    } catch (Throwable e) {
      // Any unparcel failure is rethrown as a RuntimeException with the action as its message and
      // the original as cause, so a log shows which request type carried the bad extras.
      throw new RuntimeException(intent.getAction(), e);
    }
  }

  /**
   * Resolves the parent injection context from the given Android context and installs a child of
   * it on the service.
   */
  private static final void setUpInjector(Context context, UpdateService service) {
    setInjector(ServiceLocator.get(context), service);
  }

  /**
   * Public and static so a caller can supply the parent context directly. Each call builds a new
   * child context and replaces any injector the service already had.
   */
  public static final void setInjector(InjectionContext injector, UpdateService service) {
    service.injector = new InjectionContext(20, injector);
  }
}
