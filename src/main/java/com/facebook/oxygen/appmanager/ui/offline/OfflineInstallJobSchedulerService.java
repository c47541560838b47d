/*
 * Runs the shared offline install job. startWork hands processing to a job executor,
 * processPackages reads every stored InstallJob and works through them as a queue, and jobFinished
 * is reported when the queue drains or stops. For each package the release info is fetched. A
 * found release launches the install flow, whose UpdateInfoCallback shows a tracking notification
 * and notifies listeners; a missing release cancels; fetch errors retry until the count runs out.
 * A record is deleted from the store once its package is dropped, started, canceled or abandoned.
 * stopWork clears the volatile running flag, which the loop checks between jobs.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.bindings.BindingIds;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.landing.fetch.FetchModule;
import com.facebook.oxygen.appmanager.ui.landing.fetch.InstallFlowLauncher;
import com.facebook.oxygen.appmanager.ui.landing.fetch.ReleaseInfoFetcher;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJob;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobMap;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobModule;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobStorage;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.util.UiModule;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.service.OxpJobService;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class OfflineInstallJobSchedulerService extends OxpJobService {
  InjectionContext injectionContext;

  private static final void injectMe(Context context, OfflineInstallJobSchedulerService target) {
    staticInjectMe(ServiceLocator.get(context), target);
  }

  public static final void staticInjectMe(
      InjectionContext injector, OfflineInstallJobSchedulerService target) {
    target.injectionContext = new InjectionContext(10, injector);
  }

  /**
   * Set by startWork and cleared by stopWork. It is volatile because the loop reads it on the job
   * executor thread while stopWork may write it from another thread.
   */
  protected volatile boolean running = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // Injection must happen here, before startWork, because every ServiceLocator lookup below
    // reads injectionContext.
    injectMe(this, this);
  }

  @Override
  public boolean startWork(final JobParameters params) {
    DebugLogger.debug("OfflineInstallJobSchedulerService", "Job started");
    running = true;
    ((Executor)ServiceLocator.getInstance(7, ExecutorsModule.BindingIds.jobExecutorKey, this.injectionContext)).execute(new ProcessQueueTask(this, params));
    // Returning true tells the system the job keeps running after this method returns;
    // processPackages ends it with jobFinished.
    return true;
  }

  protected void processPackages(final JobParameters params) {
    final Optional<InstallJobMap> jobMap = ((InstallJobStorage)ServiceLocator.getInstance(9, InstallJobModule.BindingIds.storageKey, this.injectionContext)).getAllJobs();
    // With no map or no jobs there is nothing to do; jobFinished with false asks for no
    // reschedule.
    if (!jobMap.isPresent()) {
      jobFinished(params, false);
      return;
    }

    ImmutableList<InstallJob> jobs = jobMap.get().getAll();
    if (jobs.isEmpty()) {
      jobFinished(params, false);
      return;
    }

    if (DebugLogger.isLoggable(3)) {
      DebugLogger.debug("OfflineInstallJobSchedulerService", "Processing packages: %s", TextUtils.join(", ", jobs));
    }

    processQueue(jobs, params);
    // Also reached when stopWork cleared running mid-queue, in which case the unprocessed records
    // stay in the store.
    jobFinished(params, false);
  }

  protected void processQueue(ImmutableList<InstallJob> jobs, final JobParameters params) {
    // The list is copied into a queue so that retries can be appended to the tail and tried after
    // the other packages.
    Queue<InstallJob> jobQueue = new ConcurrentLinkedQueue<>(jobs);
    while (!jobQueue.isEmpty() && running) {
      InstallJob job = jobQueue.poll();
      // The retry count is spent before processing. A job created with 3 is fetched at counts 2
      // and 1, and a fetch error at count 1 makes processPackage abandon it.
      job.decrementRetryCount();
      boolean pendingRetry = processPackage(job);
      if (pendingRetry && job.getRetryCount() > 0) {
        jobQueue.add(job);
      }
    }
  }

  /**
   * Returns true only when the fetch failed and attempts remain; every other path has already
   * settled the job and its record.
   */
  protected boolean processPackage(InstallJob job) {
    String packageName = job.getPackageName();

    // Drop the job once retries are used up or the package is already installed.
    if (job.getRetryCount() <= 0 || isPackageInstalled(packageName)) {
      ((InstallJobStorage)ServiceLocator.getInstance(9, InstallJobModule.BindingIds.storageKey, this.injectionContext)).deleteJob(packageName);
      return false;
    }

    try {
      // Keeps the JSONException catch below valid for the compiler.
      if (false) {
        throw (JSONException) null;
      }
      // The fetch may throw IOException or JSONException, and both lead to the retry branch below.
      Optional<ReleaseInfo> releaseInfo = ((ReleaseInfoFetcher)ServiceLocator.getInstance(1, BindingIds.BindingKeys.releaseInfoFetcherKey, this.injectionContext)).fetchReleaseInfo(packageName);
      // A found release goes to startDownload and a missing one cancels the package. Both return
      // false because the job is settled.
      if (releaseInfo.isPresent()) {
        startDownload(job, releaseInfo.get());
        return false;
      } else {
        removePackage(packageName);
        return false;
      }
    } catch (IOException | JSONException e) {
      // The count was already decremented in processQueue. Above 1 it retries; otherwise the
      // record is deleted and listeners are told the install failed.
      if (job.getRetryCount() > 1) {
        return true;
      } else {
        abandonPackage(job.getPackageName());
        return false;
      }
    }
  }

  /**
   * A versionCode above 1 counts as installed. A lower code or a missing package both return
   * false, so the install goes ahead.
   */
  protected boolean isPackageInstalled(String packageName) {
    try {
      PackageInfo info = ((PackageManager)ServiceLocator.getInstance(8, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext)).getPackageInfo(packageName, 0);
      return info.versionCode > 1;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  protected void removePackage(String packageName) {
    ((InstallJobStorage)ServiceLocator.getInstance(9, InstallJobModule.BindingIds.storageKey, this.injectionContext)).deleteJob(packageName);
    ((OfflineInstallListeners)ServiceLocator.getInstance(0, OfflineInstallModule.Keys.listenersKey, this.injectionContext)).notifyInstallCancelled(packageName);
  }

  protected void abandonPackage(String packageName) {
    ((InstallJobStorage)ServiceLocator.getInstance(9, InstallJobModule.BindingIds.storageKey, this.injectionContext)).deleteJob(packageName);
    ((OfflineInstallListeners)ServiceLocator.getInstance(0, OfflineInstallModule.Keys.listenersKey, this.injectionContext)).notifyInstallFailed(packageName);
  }

  /**
   * synchronized, so only one install flow launch runs at a time on this service. The record is
   * deleted before the flow starts, so a later job run will not start it again even if the flow
   * fails.
   */
  protected synchronized void startDownload(final InstallJob job, final ReleaseInfo releaseInfo) {
    final String packageName = job.getPackageName();
    // intent holds the stub package name. It names the package for the install flow launcher and
    // is later resolved into the notification's launch intent.
    final String intent = job.getStubPackageName();
    final String uuid = job.getUuid();
    final boolean allowMobile = job.isAllowMobile();

    ((InstallJobStorage)ServiceLocator.getInstance(9, InstallJobModule.BindingIds.storageKey, this.injectionContext)).deleteJob(packageName);

    // Marks the update as a stub offline install tied to the flow UUID; allowMobile decides
    // whether the download may use metered networks.
    UpdateInfo.UpdateInfoSnapshot updateInfo = UpdateInfo.newBuilder()
            .markStubUpdate()
            .setStubFlowUuid(uuid)
            .putBoolean("offline_install", true)
            .setDownloadAllowMetered(allowMobile)
            .build();

    ((InstallFlowLauncher.InstallFlowLauncherProvider)ServiceLocator.getInstance(2, BindingIds.BindingKeys.installFlowLauncherKey, this.injectionContext)).setPackageName(intent)
            .build()
            .install(
                    releaseInfo,
                    new UpdateInfoCallback(this,
                            packageName,
                            intent,
                            releaseInfo),
                    this,
                    updateInfo
            );
  }

  @Override
  public boolean stopWork(final JobParameters params) {
    // The loop stops before its next job, but the job in progress still completes. Returning true
    // asks the system to reschedule.
    running = false;
    return true;
  }

  /**
   * Called from UpdateInfoCallback once the update has an ID. It builds an
   * InstallNotificationService intent with the app's name, icons and update ID, plus a pending
   * intent that opens the app, or carries no intent when no launcher activity resolves. The intent
   * is then posted to the notification executor through ShowNotificationTask.
   */
  final void showInstallNotification(long updateId, String packageName, String intentUri) {
    PreloadedApp app = ((PreloadedAppManager)ServiceLocator.getInstance(3, BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this.injectionContext)).getPreloadedApp(packageName);
    // checkNotNull throws NullPointerException when the package is not a known preloaded app.
    Preconditions.checkNotNull(app);

    Intent intent = new Intent(this, InstallNotificationService.class);
    intent.setAction("track_update");
    intent.putExtra("package_name", app.packageName);
    intent.putExtra("app_name", getString(app.nameResId));
    intent.putExtra("app_icon", app.iconResId);
    intent.putExtra("notif_icon", app.smallIconResId);
    intent.putExtra("update_id", updateId);

    Intent launchIntent = buildLaunchIntent(intentUri);
    SecurePendingIntent.Builder pendingIntentBuilder = SecurePendingIntent.newBuilder().forActivity();
    if (launchIntent != null) {
      pendingIntentBuilder.setIntent(launchIntent, getClassLoader());
    } else {
      pendingIntentBuilder.setNoIntent();
    }

    PendingIntent pendingIntent = pendingIntentBuilder
        .getPendingIntent(this, 0, PendingIntent.FLAG_UPDATE_CURRENT);
    intent.putExtra("notif_intent", pendingIntent);

    ((Executor)ServiceLocator.getInstance(6, ExecutorsModule.BindingIds.notificationExecutorKey, this.injectionContext)).execute(new ShowNotificationTask(this, intent));
  }

  /**
   * Returns null and logs a warning when no launcher activity resolves. Otherwise the intent
   * starts in a new task and clears any existing one.
   */
  private Intent buildLaunchIntent(String packageName) {
    Optional<Intent> launcherIntent = ((LauncherIntentProvider)ServiceLocator.getInstance(5, BindingIds.BindingKeys.launcherIntentProviderKey, this.injectionContext)).resolveLauncherIntent(packageName);
    if (!launcherIntent.isPresent()) {
      ((ErrorLogger)ServiceLocator.getInstance(4, ErrorReportingModule.ResourceIds.tertiaryId, this.injectionContext)).logWarning("OfflineInstallJobSchedulerService_FAILED_TO_RESOLVE_ACTIVITY", packageName);
      return null;
    }
    Intent intent = launcherIntent.get();
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }
}
