/*
 * Shows and maintains status notifications for app installs and updates that other components
 * request with "track_update" intents. handleStartCommand records each start id. dispatchAction
 * validates the intent extras, posts an early foreground notification, then loads the UpdateInfo
 * on an executor. The callback turns it into an InstallOperation, stored in operations and
 * operationsById, and attaches a progress tracker whose ProgressListener re-renders the
 * notification on every change, while UpdateListener reacts to final states and deletions. The
 * succeeded, failed and cancelled handlers set the final content and the notifiable flag, call
 * updateForegroundState, and then onOperationComplete2 unregisters the operation and finishes its
 * start id. The service stops itself once no start ids remain active, and a restart with a null
 * intent cancels every notification.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.R;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatterModule;
import com.facebook.oxygen.appmanager.common.icons.IconLoader;
import com.facebook.oxygen.appmanager.common.locale.LocaleSettings;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.ui.util.AppIconProvider;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.util.UiModule;
import com.facebook.oxygen.appmanager.ui.experiments.LabelFlags;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelBindingIds;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelGroupManager;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.progress.DownloadProgress;
import com.facebook.oxygen.appmanager.ui.progress.ProgressModule;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTracker;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory;
import com.facebook.oxygen.appmanager.ui.progress.UpdateProgressListener;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.downloadmanager.config.DownloadConfigModule;
import com.facebook.oxygen.common.downloadmanager.config.DownloadPolicy;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.lifecycle.ShutdownListener;
import com.facebook.oxygen.common.service.OxpService;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.http.client.HttpClientModule;
import com.facebook.preloads.platform.support.http.request.RequestContext;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Service that shows notifications for installs and updates while they progress and when they
 * finish.
 *
 * <p>If it is started without an intent, it assumes it was killed by the system and clears all of
 * its notifications.
 */
public class InstallNotificationService extends OxpService {

  /**
   * Class object passed as the logging tag to every DebugLogger call in the service and its nested
   * InstallOperation.
   */
  private static final Class<?> tag = InstallNotificationService.class;
  /**
   * The only intent action dispatchAction accepts; any other action is soft-logged and its start
   * id is finished immediately.
   */
  private static final String action_track_update = "track_update";
  /**
   * Intent extra keys, read by buildAppInfo, buildNotificationInfo and trackUpdate and written
   * into the intents built below; callers starting the service must use exactly these strings.
   */
  private static final String notif_action = "action";
  private static final String package_name = "package_name";
  private static final String app_name = "app_name";
  private static final String app_icon = "app_icon";
  private static final String notif_icon = "notif_icon";
  private static final String update_id = "update_id";
  private static final String flow_type = "flow_type";
  private static final String notif_intent = "notif_intent";
  /**
   * app_icon_url and app_icon are mutually exclusive: buildAppInfo rejects an intent that carries
   * both.
   */
  private static final String app_icon_url = "app_icon_url";
  private static final String referrer = "referrer";
  /**
   * Written as true into the consent broadcast built by createConsentIntent.
   */
  private static final String downloadAllowMetered = "download_allow_metered";
  /**
   * Id wrapped in requestTag and attached as the OkHttp tag of every icon download request.
   */
  private static final int uiConfigFetchRequestId = 61166;

  /**
   * Notification id shared by every startForeground call, so at most one foreground notification
   * exists at a time; which operation it currently shows is kept in foregroundUpdateId.
   */
  private static final int foreground_id = 99991337;

  /**
   * Start ids that are not finished yet, guarded by the service lock; finishStartId stops the
   * service when this set becomes empty.
   */
  private final Set<Integer> activeStartIds;
  /**
   * Tracked operations keyed by update id; a key already present makes a repeated track request a
   * no-op, and this map feeds findForegroundCandidate, dump and the cleanup in onDestroy.
   */
  private final ConcurrentMap<Long, InstallOperation> operations;
  /**
   * Second map with the same keys, used by both listeners to find an operation; filled in
   * attachProgressTracker and emptied together with operations in onOperationComplete2.
   */
  private final ConcurrentMap<Long, InstallOperation> operationsById;
  private final RequestContext requestTag;
  /**
   * Registered with UpdateServiceClient in onCreate and removed in onDestroy; it receives changes
   * for every update and ignores those not in operationsById.
   */
  private final UpdateInfoListener updateListener;
  /**
   * Child injection context created in onCreate; every ServiceLocator.getInstance call in this
   * class resolves through it, so no dependency lookup can run before onCreate.
   */
  InjectionContext injector;
  /**
   * Newest start id seen, passed to stopSelf so the platform only stops the service if no newer
   * start has arrived since.
   */
  private int lastStartId;
  /**
   * Update id of the operation whose notification is currently the foreground one; -1 means none,
   * which lets the next notifiable ongoing operation claim the foreground in
   * updateForegroundState.
   */
  private long foregroundUpdateId;
  /**
   * Tracker created by the latest attachProgressTracker call; each new operation overwrites it,
   * and onDestroy stops tracking on whichever one it holds.
   */
  private SingleUpdateProgressTracker progressTracker;

  public InstallNotificationService() {
    super();
    this.lastStartId = 0;
    this.activeStartIds = new HashSet<>();
    this.operations = new ConcurrentHashMap<>();
    // Starts at -1 so the first eligible operation becomes the foreground notification.
    this.foregroundUpdateId = -1;
    this.updateListener = new InstallNotificationService.UpdateListener();
    this.operationsById = Maps.newConcurrentMap();
    this.requestTag = new RequestContext(uiConfigFetchRequestId);
  }

  /**
   * Looks up the parent injection context registered for this Context and builds this service's
   * child context from it.
   */
  private static void injectMembers(Context context, InstallNotificationService self) {
    initInjector(
        ServiceLocator.get(context),
        (com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService) self);
  }

  public static final void initInjector(
      InjectionContext injectionContext,
      com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService self) {
    // Replaces any previous injector; must run before the first dependency lookup.
    self.injector = new InjectionContext(20, injectionContext);
  }

  @Override
  public void onCreate() {
    DebugLogger.debug(tag, "onCreate()");
    super.onCreate();
    // Injection has to happen before the listener is added, because the UpdateServiceClient lookup
    // itself goes through injector.
    injectMembers(this, this);
    ((UpdateServiceClient) ServiceLocator.getInstance(0, UpdateModule.ResourceIds.resourceId34, injector))
        .addListener(updateListener);
  }

  /**
   * Starts the service through ContextCompat, which uses startForegroundService on API 26 and
   * later; the IllegalStateException the platform throws when a background app may not start
   * services is logged rather than rethrown, so the caller continues but the service does not
   * start.
   */
  public static void startForegroundServiceSafely(
      Context context, Intent intent, ErrorLogger errorLogger) {
    try {
      ContextCompat.startForegroundService(context, intent);
    } catch (IllegalStateException e) {
      errorLogger.logError(
          "InstallNotificationService_FOREGROUND_SERVICE_NOT_ALLOWED",
          "cannot start foreground service from background",
          e);
    }
  }

  @Override
  public int handleStartCommand(final Intent intent, int flags, int startId) {
    DebugLogger.debug(tag, "onStartCommand(): %s, %d", intent, startId);

    // Both fields are also read and changed by finishStartId, which may run on executor threads,
    // so the update is done under the same lock.
    synchronized (this) {
      lastStartId = startId;
      activeStartIds.add(startId);
    }

    // A null intent is what a START_STICKY service receives when the system recreates it after
    // killing it.
    if (intent == null) { // recovery
      handleRecovery2(startId);
    } else {
      dispatchAction(intent, startId);
    }
    // START_STICKY asks the system to recreate the service after a kill, which leads to the
    // null-intent recovery path above.
    return START_STICKY;
  }

  /**
   * Resolves through a context localized by LocaleSettings, so notification texts follow the
   * locale that LocaleSettings selects rather than only the system default.
   */
  public String resolveString(int id) {
    Context localisedContext = LocaleSettings.createLocalizedContext(this);
    return localisedContext.getString(id);
  }

  /**
   * Every start id must reach this method exactly once for the service to stop; removing an id
   * that was already removed is harmless because activeStartIds is a set.
   */
  protected void finishStartId(int startId) {
    synchronized (this) {
      activeStartIds.remove(startId);
      if (activeStartIds.isEmpty()) {
        // stopSelf with the newest id only stops the service if no later start command has
        // arrived, so a start racing with this call keeps the service alive.
        stopSelf(lastStartId);
      }
    }
  }

  @Override
  public IBinder createBinding(Intent requestedByIntent) {
    // Binding is not supported; clients interact only through start intents.
    return null;
  }

  @Override
  public void onDestroy() {
    DebugLogger.debug(tag, "onDestroy()");
    super.onDestroy();

    // Cancels every tracked regular notification and shuts down each operation's tracker so no
    // progress callbacks outlive the service.
    for (InstallOperation op : operations.values()) {
      ((NotificationManager) (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
          .cancel(op.notificationInfo.tag, op.notificationInfo.id);
      op.disposeProgressTracker2();
    }
    // Passing true also removes the shared foreground notification.
    stopForeground(true);

    ((UpdateServiceClient) ServiceLocator.getInstance(0, UpdateModule.ResourceIds.resourceId34, injector))
        .removeListener(updateListener);

    if (progressTracker != null) {
      progressTracker.stopTrackingChanges();
    }
  }

  /**
   * Tracked operations live only in memory and are lost when the process is killed, so recovery
   * cancels every notification this app has posted, including stale ongoing progress ones, and
   * then finishes this start id.
   */
  private void handleRecovery2(int startId) {
    DebugLogger.warn(tag, "handleRecovery(): recovering after being killed!");
    ((NotificationManager) (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
        .cancelAll();
    finishStartId(startId);
  }

  private void dispatchAction(Intent intent, int startId) {
    final String action = intent.getAction();
    if (action_track_update.equals(action)) {
      // Promotion runs before the asynchronous load so startForeground is called promptly after
      // the service was started with startForegroundService; swapping these two steps would delay
      // it until the load completes.
      promoteToForeground(intent);
      trackUpdate(intent, startId);
    } else {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_UNKNOWN_ACTION", "Action: " + intent.getAction());
      finishStartId(startId);
    }
  }

  /**
   * Below API 26 there is no foreground deadline to satisfy, so nothing is done; with invalid
   * extras no foreground notification is posted and buildAppInfo has already logged why.
   */
  protected void promoteToForeground(Intent intent) {
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }

    final InstallNotificationService.NotificationInfo notifInfo = buildNotificationInfo(intent);
    if (notifInfo == null) {
      return;
    }
    // This placeholder notification is not tied to an operation and foregroundUpdateId stays -1,
    // so the first eligible operation later replaces it under the same foreground_id.
    startForeground(foreground_id, notifInfo.builder.build());
  }

  private void trackUpdate(final Intent intent, final int startId) {
    // -1 is both the default for a missing extra and the rejection marker, so an explicit update
    // id of -1 is handled as missing.
    final long updateId = intent.getLongExtra(update_id, -1);

    if (updateId == -1) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_NULL_UPDATE_ID", "Update id wasn't specified.");
      finishStartId(startId);
      return;
    }

    // UpdateInfoLoader runs on the executor and the callback, given the intent, start id and
    // update id it needs to continue, runs on the same executor, so the rest of the flow runs off
    // the calling thread.
    Futures.addCallback(
        ((ListeningExecutorService)
                ServiceLocator.getInstance(4, ExecutorsModule.BindingIds.executorServiceId, injector))
            .submit(new UpdateInfoLoader(this, updateId)),
        new InstallNotificationCallback(this, intent, startId, updateId),
        ((ListeningExecutorService)
            ServiceLocator.getInstance(4, ExecutorsModule.BindingIds.executorServiceId, injector)));
  }

  /**
   * On a failed lookup no operation is created; the error is reported and the start id released,
   * which may stop the service.
   */
  void onUpdateInfoFetchFailed(
      final int startId, final long updateId, final Throwable failure) {
    DebugLogger.debug(tag, failure, "onUpdateInfoFetchFailed(): %d", updateId);

    ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
        .logSoftError("InstallNotificationService_FAILED_TO_START_INSTALL", failure);
    finishStartId(startId);
  }

  void onTrackedUpdateInfoFetched(
      final Intent intent, final int startId, final UpdateInfo updateInfo) {
    DebugLogger.debug(tag, "onTrackedUpdateInfoFetched(): %s", updateInfo);

    // A second track request for an update that is already tracked only releases its own start id;
    // the existing operation keeps its original start id and notification.
    if (operations.containsKey(updateInfo.getUpdateId())) {
      // already tracking this operation, ignore
      finishStartId(startId);
      return;
    }

    // Operation creation fails when the intent extras are invalid (already logged by
    // buildAppInfo), in which case the start id is released.
    final Optional<InstallNotificationService.InstallOperation> op =
        createOperation(intent, startId, updateInfo);
    if (!op.isPresent()) {
      finishStartId(startId);
      return;
    }
    startOperation(intent, op.get());
  }

  /**
   * Returns absent when app or notification info cannot be built; a missing flow_type extra yields
   * a null flowType, which getSuccessNotificationType treats as neither manual nor autodownload.
   */
  private Optional<InstallNotificationService.InstallOperation> createOperation(
      final Intent intent, final int startId, final UpdateInfo updateInfo) {
    final InstallNotificationService.AppInfo app = buildAppInfo(intent);
    final InstallNotificationService.NotificationInfo notif = buildNotificationInfo(intent);
    if (app == null || notif == null) {
      return Optional.absent();
    }

    return Optional.of(
        new InstallNotificationService.InstallOperation(
            startId,
            updateInfo,
            notif,
            app,
            (NotificationFlowType) intent.getSerializableExtra(flow_type)));
  }

  /**
   * Builds an ongoing, low-priority notification with an indeterminate bar for the package in the
   * intent, on a channel chosen from the flow type; returns null when the app info is invalid.
   */
  private InstallNotificationService.NotificationInfo buildNotificationInfo(final Intent intent) {
    final InstallNotificationService.AppInfo app = buildAppInfo(intent);
    if (app == null) {
      return null;
    }

    final NotificationFlowType flowType = (NotificationFlowType) intent.getSerializableExtra(flow_type);
    // A caller-supplied PendingIntent takes precedence; otherwise tapping the in-progress
    // notification opens the stub install screen for update flows, or launches the app or the
    // install screen for other flows.
    PendingIntent clickIntent = intent.getParcelableExtra(notif_intent);
    if (clickIntent == null) {
      boolean updateFlow = NotificationFlowType.UPDATE_FLOW.equals(flowType);
      clickIntent = createInstallPendingIntent(app.packageName, updateFlow);
    }

    final NotificationCompat.Builder builder;
    // Channel mapping: PROVISIONING_FLOW uses PROVISIONING_EVENT, HOME_INSTALLATION_FLOW uses
    // HOME_EVENT, CROSS_INSTALLATION_FLOW uses DEFAULT, and any other value, including a null flow
    // type, uses the per-package UPDATE_INSTALLED channel.
    if (NotificationFlowType.PROVISIONING_FLOW.equals(flowType)) {
      builder =
          ((NotificationBuilderFactory)
              ServiceLocator.getInstance(
                  14, NotificationChannelBindingIds.BindingIds.notificationBuilderFactory, injector))
              .createBuilder(NotificationChannelType.PROVISIONING_EVENT);
    } else if (NotificationFlowType.HOME_INSTALLATION_FLOW.equals(flowType)) {
      builder =
          ((NotificationBuilderFactory)
              ServiceLocator.getInstance(
                  14, NotificationChannelBindingIds.BindingIds.notificationBuilderFactory, injector))
              .createBuilder(NotificationChannelType.HOME_EVENT);
    } else if (NotificationFlowType.CROSS_INSTALLATION_FLOW.equals(flowType)) {
      builder =
          ((NotificationBuilderFactory)
              ServiceLocator.getInstance(14, NotificationChannelBindingIds.BindingIds.notificationBuilderFactory, injector))
              .createBuilder(NotificationChannelType.DEFAULT);
    } else {
      builder =
          ((NotificationBuilderFactory)
              ServiceLocator.getInstance(14, NotificationChannelBindingIds.BindingIds.notificationBuilderFactory, injector))
              .createBuilder(NotificationChannelType.UPDATE_INSTALLED, app.packageName);
    }
    // The notification tag and id come from InstallNotificationManager for this package; every
    // later notify and cancel call addresses the regular notification by this pair.
    final InstallNotificationService.NotificationInfo notif =
        new InstallNotificationService.NotificationInfo(
            builder,
            app.packageName,
            ((InstallNotificationManager)
                    ServiceLocator.getInstance(9, NotificationModule.NotificationResources.installNotificationManagerId, injector))
                .toPackageUri(app.packageName),
            ((InstallNotificationManager)
                    ServiceLocator.getInstance(9, NotificationModule.NotificationResources.installNotificationManagerId, injector))
                .getGroupId(app.packageName));
    // Ongoing is what makes the notification eligible as the foreground one in
    // updateForegroundState, and setOnlyAlertOnce keeps the frequent progress re-posts from
    // alerting again.
    notif
        .builder
        .setContentIntent(clickIntent)
        .setContentTitle(app.appName)
        .setContentText(resolveString(R.string.appmanager_notif_downloading_app))
        .setColor(Color.WHITE)
        .setTicker(resolveString(R.string.appmanager_notif_downloading_app))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setLargeIcon(
            ((AppIconProvider) ServiceLocator.getInstance(7, BindingIds.BindingKeys.APP_ICON_PROVIDER_ID, injector))
                .fromDrawable(app.icon))
        .setProgress(0, 0, true) // indeterminate for now
        .setPriority(Notification.PRIORITY_LOW)
        .setOngoing(true)
        .setOnlyAlertOnce(true);
    return notif;
  }

  /**
   * Returns null, after a soft log, when the package name or app name is empty, when both icon
   * extras are given, when no icon can be resolved, or when notif_icon is missing or 0.
   */
  private InstallNotificationService.AppInfo buildAppInfo(final Intent intent) {
    final String packageName = intent.getStringExtra(package_name);
    if (StringUtils.isEmpty((CharSequence) packageName)) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_NULL_PACKAGE_NAME", "Package name wasn't specified.");
      return null;
    }

    final String appName = intent.getStringExtra(app_name);
    if (StringUtils.isEmpty((CharSequence) appName)) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_NULL_APP_NAME", "App name wasn't specified.");
      return null;
    }

    final Drawable icon;
    if (intent.hasExtra(app_icon) && intent.hasExtra(app_icon_url)) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft(
              "InstallNotificationService_MULTIPLE_APP_ICONS_SPECIFIED",
              "App icon and app icon url both specified, supply only one.");
      return null;
    } else if (intent.hasExtra(app_icon_url)) {
      // The icon is downloaded synchronously, so this call blocks until the request finishes or
      // fails; auditEvent returns a drawable on every path, so the null check below does not
      // reject this branch.
      icon = auditEvent(intent.getStringExtra(app_icon_url));
    } else {
      // A missing app_icon extra reads as 0; -1 selects the icon cached by IconLoader for the
      // package, falling back to the bundled download drawable, and any other value goes to
      // loadAppIcon.
      final int iconId = intent.getIntExtra(app_icon, 0);
      if (iconId == -1) {
        File iconFile = IconLoader.getCacheFile(this, packageName);
        if (iconFile.exists()) {
          // Drawable.createFromPath returns null when the cached file cannot be decoded, which the
          // null check below then rejects.
          icon = Drawable.createFromPath(iconFile.getAbsolutePath());
        } else {
          icon = getResources().getDrawable(R.drawable.download);
        }
      } else {
        // With iconId 0, loadAppIcon skips the resource lookup and uses the installed package's
        // own icon.
        icon = loadAppIcon(packageName, iconId);
      }
    }

    if (icon == null) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_NULL_APP_ICON", "App icon wasn't specified.");
      return null;
    }

    // The default 0 stands for a missing small icon, which rejects the intent because every final
    // notification needs it in setSmallIcon.
    final int notifIconId = intent.getIntExtra(notif_icon, 0);
    if (notifIconId == 0) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logSoft("InstallNotificationService_NULL_APP_ICON", "Notification icon wasn't specified.");
      return null;
    }
    return new InstallNotificationService.AppInfo(appName, packageName, icon, notifIconId);
  }

  /**
   * A non-zero id is resolved against this service's own resources; when that gives no drawable,
   * the installed package's application icon is used instead, and null is returned if the package
   * is not installed.
   */
  private Drawable loadAppIcon(String packageName, int iconId) {
    Drawable icon = null;
    if (iconId != 0) {
      icon = getResources().getDrawable(iconId);
    }

    if (icon == null) {
      try {
        icon =
            ((PackageManager) (ServiceLocator.getInstance(5, BindingIds.BindingKeys.PACKAGE_MANAGER, injector)))
                .getApplicationInfo(packageName, 0)
                .loadIcon(
                    (PackageManager) (ServiceLocator.getInstance(5, BindingIds.BindingKeys.PACKAGE_MANAGER, injector)));
      } catch (NameNotFoundException e) {
        // Leave the icon unset
      }
    }
    return icon;
  }

  /**
   * Downloads the app icon from the given url. Falls back to the default download icon if the url
   * is invalid or the download fails.
   */
  private Drawable auditEvent(String appIconUrl) {
    // An invalid URL falls back to the default icon without any error report, unlike download
    // failures below.
    if (!URLUtil.isValidUrl(appIconUrl)) {
      return getResources().getDrawable(R.drawable.download);
    }

    try {
      // The request carries requestTag as its OkHttp tag so the request can be associated with
      // that RequestContext.
      Request iconRequest =
          new Request.Builder().url(appIconUrl).tag(requestTag).build();

      // try-with-resources closes the response and its body whether decoding succeeds or throws.
      try (Response iconResponse =
          ((OkHttpClient)
                  (ServiceLocator.getInstance(
                      13, HttpClientModule.HttpClientIds.okHttpClientId, injector)))
              .newCall(iconRequest)
              .execute()) {
        // A non-2xx response is turned into an IOException so it shares the logging and fallback
        // path with network errors.
        if (!iconResponse.isSuccessful()) {
          throw new IOException("Failed to download file: " + iconResponse);
        }
        // BitmapFactory.decodeStream returns null for data it cannot decode; the BitmapDrawable is
        // still a non-null object, so buildAppInfo accepts it.
        return new BitmapDrawable(
            getResources(), BitmapFactory.decodeStream(iconResponse.body().byteStream()));
      }
    } catch (IOException | RuntimeException e) {
      // RuntimeException is caught too, for example the IllegalArgumentException OkHttp throws for
      // a URL it cannot parse, so every failure ends in the default icon.
      Drawable icon = getResources().getDrawable(R.drawable.download);
      ((ErrorLogger)
              ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logError(
              "InstallNotificationService_APP_ICON_DOWNLOAD_FAILED",
              "Failed to fetch application icon with url: " + appIconUrl,
              e);
      return icon;
    }
  }

  /**
   * The operation is put into operations before updateForegroundState so foreground bookkeeping
   * and findForegroundCandidate can see it.
   */
  private void startOperation(
      final Intent intent, final InstallNotificationService.InstallOperation op) {
    operations.put(op.updateInfo.getUpdateId(), op);
    updateForegroundState(op);
    logNotificationAction(op.notificationInfo, intent.getAction());

    attachProgressTracker(op);
  }

  /**
   * operationsById is filled before the tracker starts so the first ProgressListener callback can
   * already find the operation.
   */
  private void attachProgressTracker(final InstallNotificationService.InstallOperation op) {
    logNotification(op.notificationInfo);

    operationsById.put(op.updateInfo.getUpdateId(), op);
    UpdateProgressListener progressListener = new InstallNotificationService.ProgressListener();
    progressTracker =
        ((SingleUpdateProgressTrackerFactory)
                ServiceLocator.getInstance(15, ProgressModule.Ids.wifiId, injector))
            .create(op.updateInfo);
    // The listener holds no reference to the operation; each callback looks it up by update id, so
    // callbacks after onOperationComplete2 find nothing and are ignored.
    progressTracker.startTrackingChanges(progressListener);

    // Stored on the operation so disposeProgressTracker2 can shut it down when the operation ends
    // or the service is destroyed.
    op.setProgressTracker(progressTracker);
    // An update that is already final when tracking starts may never produce another change event,
    // so its final handling runs immediately.
    if (op.updateInfo.getState().isFinal()) {
      onUpdateInFinalState2(op);
    }
  }

  /**
   * Called for every progress update: recomputes whether the operation is shown, resets the bar
   * and priority, picks the text from the update state, and re-posts through
   * updateForegroundState.
   */
  private void renderProgress2(
      final InstallNotificationService.InstallOperation op,
      final UpdateInfo updateInfo,
      final Optional<DownloadProgress> downloadProgress) {
    DebugLogger.debug(tag, "renderProgress(): %s, %s", op, downloadProgress);

    final UpdateState state = updateInfo.getState();
    final NotificationCompat.Builder builder = op.notificationInfo.builder;

    // Install flows are always shown; update flows only while a download is actually running or
    // while installing or succeeded. Example: an update in QUEUED_DOWNLOAD becomes non-notifiable,
    // so updateForegroundState cancels its notification.
    op.setNotifiable(isProgressRelevant(updateInfo, downloadProgress));

    // reset:
    builder.setProgress(0, 0, true).setPriority(Notification.PRIORITY_LOW);

    // A prefetched APK takes precedence over the state, so such updates always show the setting-up
    // text.
    if (updateInfo.getSnapshot().getPrefetchedApkUri() != null) {
      builder.setContentText(resolveString(R.string.appmanager_notif_setting_up));
    } else if (UpdateState.QUEUED_DOWNLOAD == state) {
      builder.setContentText(resolveString(R.string.appmanager_notif_queued_download_app));
    } else if (UpdateState.DOWNLOADING == state
        || UpdateState.POST_DOWNLOAD_PROCESSING == state) { // downloading
      builder.setContentText(resolveString(R.string.appmanager_notif_downloading_app));
      if (downloadProgress.isPresent()) {
        renderDownloadStatus(op, updateInfo, downloadProgress.get());
      }
    } else if (UpdateState.VERIFYING == state) { // verifying
      builder.setContentText(resolveString(R.string.appmanager_notif_verifying_app));
    } else if (UpdateState.QUEUED_INSTALL == state) {
      builder.setContentText(resolveString(R.string.appmanager_notif_queued_install_app));
    } else if (UpdateState.INSTALLING == state) {
      builder.setContentText(resolveString(R.string.appmanager_notif_installing_app));
    } else if (state.isFinal()) {
      // Final states keep the content text; onUpdateInFinalState renders them.
    } else { // any other state
      // Any other non-final state clears the content text instead of leaving an outdated one.
      builder.setContentText(null);
    }
    // Posts the rebuilt notification, which may also move or hand off the foreground notification.
    updateForegroundState(op);
  }

  /**
   * True for every install flow, otherwise the result of isDownloadingProgress.
   */
  private static boolean isProgressRelevant(
      UpdateInfo updateInfo, Optional<DownloadProgress> downloadProgress) {
    return updateInfo.getFlow() == Flow.INSTALL || isDownloadingProgress(updateInfo, downloadProgress);
  }

  /**
   * DOWNLOADING counts only while the download status is RUNNING, so pending or paused update
   * downloads are hidden here unless renderDownloadStatus re-enables the paused case; SUCCESS and
   * INSTALLING always count.
   */
  private static boolean isDownloadingProgress(
      UpdateInfo updateInfo, Optional<DownloadProgress> downloadProgress) {
    UpdateState state = updateInfo.getState();
    switch (state) {
      case DOWNLOADING:
        return downloadProgress.isPresent()
            && DownloadStatus.fromInt(downloadProgress.get().getStatus())
            == DownloadStatus.STATUS_RUNNING;
      case SUCCESS:
      case INSTALLING:
        return true;
      default:
        return false;
    }
  }

  /**
   * Runs only for DOWNLOADING or POST_DOWNLOAD_PROCESSING with progress present; sets the text,
   * bar and actions from the download status and, for paused update flows, overrides the
   * notifiable flag renderProgress2 has just set.
   */
  private void renderDownloadStatus(
      InstallOperation op, UpdateInfo updateInfo, DownloadProgress downloadProgress) {
    final NotificationCompat.Builder builder = op.notificationInfo.builder;
    // Actions are cleared on every update so the mobile data button appears only while the current
    // paused state still calls for it.
    builder.mActions.clear();

    switch (DownloadStatus.fromInt(downloadProgress.getStatus())) {
      case STATUS_PENDING:
        builder.setContentText(resolveString(R.string.appmanager_notif_downloading_pending));
        break;
      case STATUS_RUNNING:
        builder.setContentText(resolveString(R.string.appmanager_notif_downloading_app));

        final long totalBytes = downloadProgress.getTotalBytes();
        final long currentBytes = downloadProgress.getCurrentBytes();
        // Uses the total reported by the download, or the release file size from the snapshot (0
        // when absent) if the total is not known yet.
        final long releaseFileSize =
            totalBytes > 0 ? totalBytes : updateInfo.getSnapshot().getReleaseFileSize(0);
        // Multiplies before dividing, in long arithmetic. Example: 30,000,000 of 120,000,000 bytes
        // gives 30,000,000 * 100 / 120,000,000 = 25 percent; an unknown size gives 0.
        final int progress =
            releaseFileSize > 0 ? (int) (currentBytes * 100 / releaseFileSize) : 0;
        // Zero includes progress that rounds down, such as 1 MB of 200 MB, so the bar stays
        // indeterminate until at least one whole percent is done.
        if (progress <= 0) { // just started
          builder.setProgress(0, 0, true); // set indeterminate
        } else {
          builder.setProgress(100, progress, false);
        }

        // The total size is shown as content info only when some size is known.
        if (releaseFileSize > 0) {
          builder.setContentInfo(
              ((ByteSizeFormatter)
                      ServiceLocator.getInstance(
                          6, ByteSizeFormatterModule.Ids.BYTE_SIZE_ID, injector))
                  .formatBytes((int) releaseFileSize));
        }
        break;
      case STATUS_SUCCESSFUL:
        builder.setContentText(resolveString(R.string.appmanager_notif_downloaded));
        break;
      // A paused download gets an indeterminate bar and a text chosen by the pause reason.
      case STATUS_PAUSED:
        builder.setProgress(0, 0, true); // indeterminate progress
        switch (DownloadReason.fromInt(downloadProgress.getReason())) {
          case PAUSED_WAITING_FOR_NETWORK:
            {
              // The waiting-for-network text differs depending on whether the update may use
              // metered networks; without metered permission the wifi wording is used.
              boolean isAllowedMetered = updateInfo.getSnapshot().getDownloadAllowMetered();
              if (isAllowedMetered) {
                builder.setContentText(
                    resolveString(R.string.appmanager_notif_downloading_waiting_network));
              } else {
                builder.setContentText(
                    resolveString(R.string.appmanager_notif_downloading_waiting_network_wifi));
              }
              break;
            }
          case PAUSED_WAITING_TO_RETRY:
            builder.setContentText(resolveString(R.string.appmanager_notif_downloading_waiting_retry));
            break;
          default:
            builder.setContentText(resolveString(R.string.appmanager_notif_downloading_pending));
        }
        // For update flows a paused download stays visible only when shouldShowPausedAction allows
        // it; the paused text and the download-over-data button are added only when mobile data
        // consent is also enabled.
        if (op.isUpdateFlow()) {
          boolean showPausedAction = shouldShowPausedAction(op, updateInfo, downloadProgress);
          if (showPausedAction
              && ((DownloadPolicy)
                      ServiceLocator.getInstance(
                          17,
                          DownloadConfigModule.BindingIds.downloadPolicyId,
                          injector))
                  .isMobileDataConsentEnabled()) {
            builder.setContentText(resolveString(R.string.appmanager_notif_downloading_paused));
            builder.addAction(
                0,
                resolveString(R.string.appmanager_notif_action_button_download_over_data),
                createConsentIntent(updateInfo));
          }
          // This runs after renderProgress2 set notifiable, so it decides visibility for paused
          // update downloads.
          op.setNotifiable(showPausedAction);
        }
        break;
      case STATUS_FAILED:
        builder.setContentText(resolveString(R.string.appmanager_notif_download_failed));
        break;
      default:
    }
  }

  /**
   * Can be reached from attachProgressTracker and from UpdateListener.onChanged; final states
   * other than SUCCESS, FAILED and CANCELED reach no handler, so the operation stays registered
   * with its start id still active.
   */
  private void onUpdateInFinalState2(final InstallNotificationService.InstallOperation op) {
    DebugLogger.debug(tag, "onUpdateInFinalState(): %s", op);
    // The tracker is shut down first so no further progress callback re-renders over the final
    // notification.
    op.disposeProgressTracker2();

    final UpdateInfo updateInfo = op.updateInfo;
    switch (updateInfo.getState()) {
      case SUCCESS:
        onOperationSucceeded2(op);
        break;
      case FAILED:
        onOperationFailed2(op);
        break;
      case CANCELED:
        onOperationCancelled2(op);
        break;
      default:
    }
  }

  /**
   * Turns the notification into a dismissible failure message and completes the operation; whether
   * it is shown depends on the stub-update flag and, for update flows the tracker had hidden, on
   * the package's first-party settings.
   */
  private void onOperationFailed2(final InstallNotificationService.InstallOperation op) {
    DebugLogger.debug(tag, "onOperationFailed(): %s", op);

    final int textId;
    if (op.isUpdateFlow()) {
      textId = R.string.appmanager_notif_update_failed;
    } else {
      textId = R.string.appmanager_notif_install_failed;
    }

    boolean isStubUpdate = op.updateInfo.getSnapshot().isStubUpdate();
    // Example: an install flow for a non-stub update is hidden; an update flow that was not
    // notifiable is shown only if it is a stub update and the package's settings enable
    // update-installed notifications.
    if (!op.isNotifiable() && op.isUpdateFlow()) {
      FirstPartySettings firstPartySettings = getFirstPartySettings(op);
      op.setNotifiable(isStubUpdate && firstPartySettings.isUpdateInstalledNotifEnabled());
    } else {
      op.setNotifiable(isStubUpdate);
    }

    // Replaces the ongoing progress look: not ongoing, auto-cancel, default priority, no bar, the
    // app's small icon, and a tap that opens the stub install screen or launches the app.
    op.notificationInfo
        .builder
        .setTicker(resolveString(textId))
        .setContentText(resolveString(textId))
        .setContentIntent(createStubPendingIntent(op.appInfo.packageName, op.isUpdateFlow()))
        .setDeleteIntent(null)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setProgress(0, 0, false)
        .setAutoCancel(true)
        .setSmallIcon(op.appInfo.notificationIcon)
        .setOngoing(false);

    // Logged as unsuccessful, with no label fields.
    logNotificationShown(op.notificationInfo, false, op.isUpdateFlow());
    // Since the notification is no longer ongoing, it cannot remain the foreground one;
    // updateForegroundState posts it as a regular notification and hands the foreground to another
    // operation.
    updateForegroundState(op);
    onOperationComplete2(op);
  }

  /**
   * Treats a package as installed only when its versionCode is greater than 1; a versionCode of 1
   * or a missing package both count as not installed.
   */
  private boolean isPackageInstalled(String packageName) {
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
      return packageInfo.versionCode > 1;
    } catch (NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Chooses the success presentation: with labels enabled, is_free (default false) combined with
   * STUB_FLOW gives MANUAL_*, or with UPDATE_FLOW for a package isPackageInstalled rejects gives
   * AUTODOWNLOAD_*; every other case gives DEFAULT.
   */
  private InstallNotificationService.InstallSuccessNotificationType getSuccessNotificationType(
      InstallNotificationService.InstallOperation op) {
    UpdateInfo.UpdateInfoSnapshot snapshot = op.updateInfo.getSnapshot();
    // Example: is_free true, flowType UPDATE_FLOW and an installed versionCode of 1 yield
    // AUTODOWNLOAD_ZR when labels are enabled.
    boolean isFreeApp = snapshot.getBoolean("is_free", false);

    boolean isManualInstall = op.flowType == NotificationFlowType.STUB_FLOW;
    boolean isAutodownloadInstall =
        op.flowType == NotificationFlowType.UPDATE_FLOW &&
            !isPackageInstalled(op.updateInfo.getPackageName());

    // With labels disabled every operation gets DEFAULT regardless of the flags above.
    if (((LabelFlags)
        (ServiceLocator.getInstance(
            18, com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId, injector)))
            .isLabelEnabled()) {
      if (isFreeApp && isManualInstall) {
        return InstallNotificationService.InstallSuccessNotificationType.MANUAL_ZR;
      } else if (isFreeApp && isAutodownloadInstall) {
        return InstallNotificationService.InstallSuccessNotificationType.AUTODOWNLOAD_ZR;
      } else if (!isFreeApp && isManualInstall) {
        return InstallNotificationService.InstallSuccessNotificationType.MANUAL_NONZR;
      } else if (!isFreeApp && isAutodownloadInstall) {
        return InstallNotificationService.InstallSuccessNotificationType.AUTODOWNLOAD_NONZR;
      }
    }

    return InstallNotificationService.InstallSuccessNotificationType.DEFAULT;
  }

  /**
   * Labelled types get a title and subtitle formatted by LabelFlags, with BigTextStyle so long
   * text can expand; DEFAULT only sets the updated or installed text and keeps the app name title
   * set in buildNotificationInfo.
   */
  private void applySuccessContent(
      NotificationCompat.Builder builder, InstallNotificationService.InstallSuccessNotificationType type, InstallNotificationService.InstallOperation op) {
    switch (type) {
      case MANUAL_ZR:
        {
          builder.setContentTitle(
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatTitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_title_manual_install)));
          String content =
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatSubtitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_content_zr));
          builder.setContentText(content);
          builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
          builder.setTicker(content);
          break;
        }
      case MANUAL_NONZR:
        {
          builder.setContentTitle(
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatTitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_title_manual_install)));
          String content =
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatSubtitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string
                              .appmanager_install_success_notif_content_manual_install_non_zr));
          builder.setContentText(content);
          builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
          builder.setTicker(content);
          break;
        }
      case AUTODOWNLOAD_ZR:
        {
          builder.setContentTitle(
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatTitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_title_auto_download)));
          String content =
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatSubtitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_content_zr));
          builder.setContentText(content);
          builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
          builder.setTicker(content);
          break;
        }
      case AUTODOWNLOAD_NONZR:
        {
          builder.setContentTitle(
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatTitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string.appmanager_install_success_notif_title_auto_download)));
          String content =
              ((LabelFlags)
                  (ServiceLocator.getInstance(
                      18,
                      com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds.labelFlagsId,
                      injector)))
                  .formatSubtitle(
                      op.appInfo.appName,
                      resolveString(
                          R.string
                              .appmanager_install_success_notif_content_auto_download_non_zr));
          builder.setContentText(content);
          builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
          builder.setTicker(content);
          break;
        }
      default:
        {
          String content =
              resolveString(op.isUpdateFlow() ? R.string.appmanager_notif_updated : R.string.appmanager_notif_installed);
          builder.setContentText(content);
          builder.setTicker(content);
          break;
        }
    }
  }

  /**
   * Turns the notification into a success message, choosing text, channel, click target and logged
   * fields from getSuccessNotificationType, then completes the operation.
   */
  private void onOperationSucceeded2(final InstallNotificationService.InstallOperation op) {
    DebugLogger.debug(tag, "onOperationSucceeded(): %s", op);

    InstallNotificationService.InstallSuccessNotificationType notificationType =
        getSuccessNotificationType(op);
    // A DEFAULT success is hidden and completed right away unless the
    // appmanager_stub_update_success_notifications flag is enabled.
    if (notificationType == InstallNotificationService.InstallSuccessNotificationType.DEFAULT
        && !((FeatureFlags)
            (ServiceLocator.getInstance(
                16,
                com.facebook.preloads.platform.support.http.method.ApiMethodModule.BindingIds.configId,
                injector)))
            .isEnabled("appmanager_stub_update_success_notifications")) {
      op.setNotifiable(false);
      updateForegroundState(op);
      onOperationComplete2(op);
      return;
    }
    // Any labelled type uses the forwarding activity as click target instead of launching the app
    // directly.
    boolean isFreeOrAutoDownloadApp =
        notificationType
            != InstallNotificationService.InstallSuccessNotificationType.DEFAULT;

    // An update flow the tracker had hidden is shown only if the package's first-party settings
    // enable update-installed notifications; every other operation is shown.
    if (!op.isNotifiable() && op.isUpdateFlow()) {
      FirstPartySettings firstPartySettings = getFirstPartySettings(op);
      op.setNotifiable(firstPartySettings.isUpdateInstalledNotifEnabled());
    } else {
      op.setNotifiable(true);
    }
      // Same conversion from ongoing progress to a dismissible notification as in the failure
      // path.
      final NotificationCompat.Builder builder =
              op.notificationInfo
                      .builder
                      .setDeleteIntent(null)
                      .setPriority(Notification.PRIORITY_DEFAULT)
                      .setProgress(0, 0, false)
                      .setAutoCancel(true)
                      .setSmallIcon(op.appInfo.notificationIcon)
                      .setOngoing(false);

      applySuccessContent(builder, notificationType, op);

      // MANUAL_NONZR picks its channel from LabelFlags' column count: 1 gives
      // DOWNLOAD_SUCCESS_DEFAULT, 2 gives DOWNLOAD_SUCCESS_HIGH, any other value gives
      // DOWNLOAD_SUCCESS_LOW.
      if (notificationType
              == InstallNotificationService.InstallSuccessNotificationType.MANUAL_NONZR) {
          int columnCount =
                  ((LabelFlags)
                          (ServiceLocator.getInstance(
                                  18,
                                  com.facebook.oxygen.appmanager.ui.experiments.FlagIds.ResourceIds
                                          .labelFlagsId,
                                  injector)))
                          .getColumnCount();
          NotificationChannelType channelType;
          if (columnCount == 1) {
              channelType = NotificationChannelType.DOWNLOAD_SUCCESS_DEFAULT;
          } else if (columnCount == 2) {
              channelType = NotificationChannelType.DOWNLOAD_SUCCESS_HIGH;
          } else {
              channelType = NotificationChannelType.DOWNLOAD_SUCCESS_LOW;
          }

          builder.setChannelId(
                  ((NotificationChannelGroupManager)
                          ServiceLocator.getInstance(
                                  19,
                                  com.facebook.oxygen.appmanager.ui.notificationchannels
                                          .NotificationChannelBindingIds
                                          .BindingIds
                                          .notificationChannelGroupManager,
                                  injector))
                          .resolveChannelId(channelType, op.updateInfo.getPackageName()));
      } else if (notificationType == InstallNotificationService.InstallSuccessNotificationType.MANUAL_ZR
              || notificationType == InstallNotificationService.InstallSuccessNotificationType.AUTODOWNLOAD_ZR
              || notificationType
              == InstallNotificationService.InstallSuccessNotificationType.AUTODOWNLOAD_NONZR) {

          // The other labelled types use DOWNLOAD_SUCCESS; DEFAULT keeps the channel the builder
          // was created with.
          builder.setChannelId(
                  ((NotificationChannelGroupManager)
                          ServiceLocator.getInstance(
                                  19,
                                  com.facebook.oxygen.appmanager.ui.notificationchannels
                                          .NotificationChannelBindingIds.BindingIds
                                          .notificationChannelGroupManager,
                                  injector))
                          .resolveChannelId(
                                  NotificationChannelType.DOWNLOAD_SUCCESS,
                                  op.updateInfo.getPackageName()));
      }

      // Update flows show the installed version name as subtext, or none when the package lookup
      // fails.
      if (op.isUpdateFlow()) {
          builder.setSubText(getPackageVersionName(op.appInfo.packageName));
      }

      // isZr and isManual are "true", "false" or null for DEFAULT; the same strings go into the
      // click intent and the result log.
      String isZr;
      switch (notificationType) {
          case MANUAL_ZR:
          case AUTODOWNLOAD_ZR:
              isZr = Boolean.toString(true);
              break;
          case MANUAL_NONZR:
          case AUTODOWNLOAD_NONZR:
              isZr = Boolean.toString(false);
              break;
          default:
              isZr = null;
              break;
      }

      String isManual;
      switch (notificationType) {
          case MANUAL_ZR:
          case MANUAL_NONZR:
              isManual = Boolean.toString(true);
              break;
          case AUTODOWNLOAD_ZR:
          case AUTODOWNLOAD_NONZR:
              isManual = Boolean.toString(false);
              break;
          default:
              isManual = null;
              break;
      }

      // Importance is the column count as text, only for MANUAL_NONZR.
      String importance;
      if (notificationType
              == InstallNotificationService.InstallSuccessNotificationType.MANUAL_NONZR) {
          importance =
                  Integer.toString(
                          ((LabelFlags)
                                  (ServiceLocator.getInstance(
                                          18,
                                          com.facebook.oxygen.appmanager.ui.experiments
                                                  .FlagIds
                                                  .ResourceIds
                                                  .labelFlagsId,
                                          injector)))
                                  .getColumnCount());
      } else {
          importance = null;
      }

      // Example: MANUAL_ZR opens the forwarding activity with isZr "true", isManual "true" and a
      // null importance; DEFAULT opens the app's launcher activity, or an empty intent when none
      // resolves.
      PendingIntent clickIntent =
              isFreeOrAutoDownloadApp
                      ? createSuccessPendingIntent(
                      op,
                      isZr,
                      isManual,
                      importance,
                      op.isUpdateFlow(),
                      op.notificationInfo.tag,
                      op.notificationInfo.id)
                      : createActivityPendingIntent(op);
      op.notificationInfo.builder.setContentIntent(clickIntent);
      // Success is logged with the label fields and "false" as the last value.
      logNotificationResult(
              op.notificationInfo, true, op.isUpdateFlow(), isZr, isManual, importance, Boolean.toString(false));
      updateForegroundState(op);
      onOperationComplete2(op);
  }

  /**
   * Reached for the CANCELED state and when the update record is deleted; the notification is
   * cancelled, or the foreground is handed off, before completion.
   */
  private void onOperationCancelled2(final InstallNotificationService.InstallOperation op) {
    DebugLogger.debug(tag, "onOperationCancelled(): %s", op);
    op.setNotifiable(false);
    updateForegroundState(op);
    onOperationComplete2(op);
  }

  /**
   * Final step for every operation, whatever its outcome.
   */
  private void onOperationComplete2(final InstallNotificationService.InstallOperation op) {
    DebugLogger.debug(tag, "onOperationComplete(): %s", op);

    // Removing from both maps makes later listener callbacks for this update find nothing and
    // stop.
    operations.remove(op.updateInfo.getUpdateId());
    op.disposeProgressTracker2();
    operationsById.remove(op.updateInfo.getUpdateId());
    // Releases the start id saved with the operation, which stops the service if it was the last
    // one active.
    finishStartId(op.startId);
  }

  /**
   * Builds the settings URI from the package name and its release signature (null when absent) and
   * loads the settings through the ContentResolver.
   */
  private FirstPartySettings getFirstPartySettings(InstallNotificationService.InstallOperation op) {
    Uri uri =
        FirstPartySettingsUris.forPackage(
            op.updateInfo.getPackageName(),
            op.updateInfo.getSnapshot().getReleaseSignature(null));
    return FirstPartySettings.load(
        (ContentResolver) ServiceLocator.getInstance(12, BindingIds.BindingKeys.CONTENT_RESOLVER, injector),
        uri);
  }

  @Override
  protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
    final List<Integer> activeIds;
    final List<InstallNotificationService.InstallOperation> operationList;
    // Both collections are copied under the lock and printed afterwards, so the output is not
    // affected by concurrent updates.
    synchronized (this) {
      activeIds = new ArrayList<>(activeStartIds);
      operationList = new ArrayList<>(operations.values());
    }

    // Operations are printed in NotificationComparator order and start ids in ascending order.
    Collections.sort(operationList, new NotificationComparator(this));

    writer.append("Active operations:\n");
    for (final InstallNotificationService.InstallOperation op : operationList) {
      writer
          .append("  ")
          .append("startId=" + op.startId + ", ")
          .append("pkg=" + op.appInfo.packageName + ", ")
          .append("updateId=" + op.updateInfo.getUpdateId())
          .append("\n");
    }

    writer.append("Active start ids:\n");
    Collections.sort(activeIds);
    for (final Integer activeId : activeIds) {
      writer.append("  " + activeId + "\n");
    }
  }

  /**
   * Posts an operation's notification either as the single foreground notification or as a regular
   * one. Example: with A in the foreground and B also downloading, B is posted regularly; when A
   * fails, its notification stops being ongoing, so the foreground moves to B and A is posted
   * regularly.
   */
  synchronized void updateForegroundState(
      final InstallNotificationService.InstallOperation op) {
    final boolean isForegroundUpdate = op.updateInfo.getUpdateId() == foregroundUpdateId;
    if (op.isNotifiable()) {
      final Notification notification = op.notificationInfo.builder.build();

      // FLAG_ONGOING_EVENT is set by setOngoing(true) on the builder.
      final boolean isOngoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
      final boolean shouldBeForegroundNotification =
          isOngoing && (isForegroundUpdate || foregroundUpdateId == -1);

      // Eligible when ongoing and either already the foreground operation or no operation is
      // foreground; re-posting keeps the foreground notification current.
      if (shouldBeForegroundNotification) { // keep it fresh
        startForegroundNotification(op);
      } else if (!shouldBeForegroundNotification && isForegroundUpdate) {
        // we were in the foreground, but we're not the right candidate anymore
        stopForeground(true);
        // findForegroundCandidate skips the old foreground id; a null candidate resets
        // foregroundUpdateId to -1.
        startForegroundNotification(findForegroundCandidate());
        ((NotificationManager)
                (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
            .notify(op.notificationInfo.tag, op.notificationInfo.id, notification);
        ((ActiveNotificationsHelper)
                (ServiceLocator.getInstance(3, NotificationModule.NotificationResources.groupNameRes, injector)))
            .updateGroupNotification(null, op.notificationInfo.packageName);
      } else {
        ((NotificationManager)
                (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
            .notify(op.notificationInfo.tag, op.notificationInfo.id, notification);
        ((ActiveNotificationsHelper)
                (ServiceLocator.getInstance(3, NotificationModule.NotificationResources.groupNameRes, injector)))
            .updateGroupNotification(null, op.notificationInfo.packageName);
      }
    } else {
      // A hidden operation that holds the foreground gives it up; stopForeground(true) also
      // removes its notification.
      if (isForegroundUpdate) {
        // we're supposed to clear it, so make another foreground
        stopForeground(true);
        // The foreground passes to another ongoing notifiable operation, or to none.
        startForegroundNotification(findForegroundCandidate());
      } else {
        ((NotificationManager)
                (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
            .cancel(op.notificationInfo.tag, op.notificationInfo.id);
      }
    }
  }

  /**
   * Makes op's notification the foreground one, or records that there is none when op is null;
   * declared synchronized like its callers.
   */
  private synchronized void startForegroundNotification(
      final InstallNotificationService.InstallOperation op) {
    if (op != null) {
      final Notification notification = op.notificationInfo.builder.build();
      try {
        NotificationManager notificationManager =
            (NotificationManager)
                (ServiceLocator.getInstance(2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector));
        // The regular copy is cancelled first so the same operation is not shown twice.
        notificationManager.cancel(op.notificationInfo.tag, op.notificationInfo.id);
        startForeground(foreground_id, notification);
        // Recorded only after startForeground succeeds; on failure foregroundUpdateId keeps its
        // old value.
        foregroundUpdateId = op.updateInfo.getUpdateId();
      } catch (Exception e) {
        // On API 26 and later, an invalid channel failure is diagnosed by checking whether the
        // notification's channel id is among this app's channels and logging the full channel
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && e.getCause() instanceof RuntimeException
            && e.getCause().getMessage() != null
            && e.getCause().getMessage().contains("invalid channel for service notification")) {
          // Report whether the notification's channel is known to the system
          String channelId = notification.getChannelId();
          List<NotificationChannel> notificationChannels =
              ((NotificationManager)
                      (ServiceLocator.getInstance(
                          2, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector)))
                  .getNotificationChannels();

          boolean channelExists = false;
          for (NotificationChannel notificationChannel : notificationChannels) {
            if (Objects.equal(notificationChannel.getId(), channelId)) {
              channelExists = true;
              break;
            }
          }

          ((ErrorLogger)
                  (ServiceLocator.getInstance(
                      10, ErrorReportingModule.ResourceIds.tertiaryId, injector)))
              .logError(
                  "InstallNotificationService_FAILED_TO_BECOME_FOREGROUND_CHANNEL_MISSING",
                  StringUtils.format(
                      "OS system says that '%s' channel doesn't exist which is %b. "
                          + "All channels: %s",
                      channelId, !channelExists, notificationChannels),
                  e);
        } else {
          ((ErrorLogger)
                  (ServiceLocator.getInstance(
                      10, ErrorReportingModule.ResourceIds.tertiaryId, injector)))
              .logError("InstallNotificationService_FAILED_TO_BECOME_FOREGROUND", e);
        }
      }
    } else {
      // No candidate means no operation holds the foreground, so the next eligible one can claim
      // it.
      foregroundUpdateId = -1;
    }
  }

  /**
   * Returns the first notifiable, ongoing operation other than the current foreground one, or
   * null; operations are visited in the concurrent map's iteration order.
   */
  private synchronized InstallNotificationService.InstallOperation findForegroundCandidate() {
    for (InstallNotificationService.InstallOperation op : operations.values()) {
      // Each candidate's notification is built only to read its ongoing flag.
      if (op.isNotifiable() && op.updateInfo.getUpdateId() != foregroundUpdateId) {
        final Notification notification = op.notificationInfo.builder.build();
        final boolean isOngoing =
            (notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
        if (isOngoing) {
          return op;
        }
      }
    }
    return null;
  }

  /**
   * Returns the installed version name, or null after logging when the package is missing.
   */
  private String getPackageVersionName(final String pkg) {
    try {
      PackageInfo packageInfo =
          ((PackageManager)
                  ServiceLocator.getInstance(5, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
              .getPackageInfo(pkg, 0);
      return packageInfo.versionName;
    } catch (NameNotFoundException e) {
      ((ErrorLogger) ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector))
          .logError("InstallNotificationService_PACKAGE_NOT_FOUND", "Missing package: " + pkg, e);
      return null;
    }
  }

  /**
   * Non-update flows always allow the paused action; for update flows, metered permission from
   * either the update request or the download disables it, and otherwise DownloadPolicy decides.
   */
  private boolean shouldShowPausedAction(
      final InstallNotificationService.InstallOperation op,
      final UpdateInfo updateInfo,
      final DownloadProgress downloadProgress) {
    if (!op.isUpdateFlow()) {
      return true;
    } else {
      final boolean isAllowedOnMobileUpdateRequest =
          updateInfo.getSnapshot().getDownloadAllowMetered();
      final boolean isAllowedOnMobileDownloadProgress = downloadProgress.isAllowedOverMetered();
      // Example: a paused update with metered use allowed by the request returns false, so
      // renderDownloadStatus marks it non-notifiable.
      if (isAllowedOnMobileUpdateRequest || isAllowedOnMobileDownloadProgress) {
        return false;
      }
    }

    return ((DownloadPolicy)
            ServiceLocator.getInstance(
                17,
                DownloadConfigModule.BindingIds.downloadPolicyId,
                injector))
        .isPausedActionEnabled();
  }

  /**
   * Builds a one-shot broadcast to UpdateNotificationActionBroadcastReceiver carrying the update
   * id, package and download_allow_metered true; returns null when the package has no uid.
   */
  private PendingIntent createConsentIntent(final UpdateInfo updateInfo) {
    final String pkg = updateInfo.getPackageName();
    Intent intent =
        new Intent(
            this,
            UpdateNotificationActionBroadcastReceiver
                .class);
    intent.setAction("com.facebook.appmanager.NOTIFICATION_MOBILE_CONSENT_ACTION");
    intent.putExtra(update_id, updateInfo.getUpdateId());
    intent.putExtra(package_name, pkg);
    // Marks the broadcast as granting metered download for this update.
    intent.putExtra(downloadAllowMetered, true);

    int uid;
    try {
      uid =
          ((PackageManager)
                  ServiceLocator.getInstance(5, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
              .getPackageUid(pkg, 0);
    } catch (NameNotFoundException nameNotFound) {
      return null;
    }

    // The package uid is the request code, so consent intents for packages with different uids do
    // not replace each other; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
    return SecurePendingIntent.newBuilder()
        .setIntent(intent, getClassLoader())
        .getBroadcast(this, uid, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Logs the notification with the start action, leaving the action out of the data when it is
   * null.
   */
  private void logNotificationAction(
      final InstallNotificationService.NotificationInfo info, final String action) {
    final Map<String, String> data = new HashMap<>();
    if (action != null) {
      data.put(notif_action, action);
    }
    ((NotificationLogger) (ServiceLocator.getInstance(11, NotificationModule.NotificationResources.iconRes, injector)))
        .logUpdating(info.packageName, info.tag, info.id, data);
  }

  /**
   * Logs an install result with all four label fields null.
   */
  private void logNotificationShown(
      final InstallNotificationService.NotificationInfo info,
      final boolean successful,
      final boolean updateFlow) {
    ((NotificationLogger) (ServiceLocator.getInstance(11, NotificationModule.NotificationResources.iconRes, injector)))
        .logInstallResult(
            info.packageName, info.tag, info.id, successful, updateFlow, null, null, null, null);
  }

  /**
   * Logs an install result with the label fields computed in onOperationSucceeded2.
   */
  private void logNotificationResult(
      final InstallNotificationService.NotificationInfo info,
      final boolean successful,
      final boolean updateFlow,
      final String isZr,
      final String isManual,
      final String importance,
      final String isSecondOpen) {
    ((NotificationLogger) (ServiceLocator.getInstance(11, NotificationModule.NotificationResources.iconRes, injector)))
        .logInstallResult(
            info.packageName,
            info.tag,
            info.id,
            successful,
            updateFlow,
            isZr,
            isManual,
            importance,
            isSecondOpen);
  }

  /**
   * Logs that a progress notification is being tracked, called once per attached tracker.
   */
  private void logNotification(final InstallNotificationService.NotificationInfo info) {
    ((NotificationLogger) (ServiceLocator.getInstance(11, NotificationModule.NotificationResources.iconRes, injector)))
        .logProgress(info.packageName, info.tag, info.id);
  }

  /**
   * Returns the package's launcher intent in a new task, or an empty Intent after a warning when
   * none resolves.
   */
  private Intent buildActivityIntent(final InstallNotificationService.InstallOperation op) {
    Optional<Intent> intentOptional =
        ((LauncherIntentProvider)
                (ServiceLocator.getInstance(8, UiModule.Bindings.launcherIntentBinding, injector)))
            .resolveLauncherIntent(op.appInfo.packageName);
    if (!intentOptional.isPresent()) {
      ((ErrorLogger) (ServiceLocator.getInstance(10, ErrorReportingModule.ResourceIds.tertiaryId, injector)))
          .logWarning("InstallNotificationService_FAILED_TO_RESOLVE_ACTIVITY", op.appInfo.packageName);
      // Tapping a notification whose intent is empty has no target activity to open.
      return new Intent();
    }

    final Intent intent = intentOptional.get();

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Launches the app in a fresh task with package extras, or falls back to the stub install screen
   * in install mode when it has no launcher intent.
   */
  private Intent buildPackageIntent(String packageName) {
    Optional<Intent> intentOptional =
        ((LauncherIntentProvider)
                (ServiceLocator.getInstance(8, UiModule.Bindings.launcherIntentBinding, injector)))
            .resolveLauncherIntent(packageName);
    if (!intentOptional.isPresent()) {
      return buildStubInstallIntent(packageName, false);
    }

    final Intent intent = intentOptional.get();

    // Same extras as the stub install intent, so either target receives the same package and
    // update_flow values.
    intent.putExtra(InstallNotificationService.package_name, packageName);
    intent.putExtra("update_flow", false);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  /**
   * Click target for labelled successes: opens NotificationForwardingActivity with the package,
   * label fields and notification tag and id.
   */
  private PendingIntent createSuccessPendingIntent(
      final InstallNotificationService.InstallOperation op,
      final String isZr,
      final String isManual,
      final String importance,
      final boolean isUpdateFlow,
      final String notifTag,
      final int notifId) {
    final Intent intent = new Intent();
    intent.setComponent(
        new ComponentName(
            getPackageName(),
            "com.facebook.oxygen.appmanager.ui.landing.NotificationForwardingActivity"));
    // Categories take part in intent matching, so with the shared request code 0 each package gets
    // its own PendingIntent instead of overwriting another package's extras.
    intent.addCategory(op.appInfo.packageName);
    intent.putExtra(InstallNotificationService.package_name, op.appInfo.packageName);
    intent.putExtra(InstallNotificationService.referrer, "install_success");
    intent.putExtra("notif_is_zr", isZr);
    intent.putExtra("notif_is_manual", isManual);
    intent.putExtra("notif_importance", importance);
    intent.putExtra("is_update", isUpdateFlow);
    intent.putExtra("notif_tag", notifTag);
    intent.putExtra("notif_id", notifId);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with the
    // current ones.
    return SecurePendingIntent.newBuilder()
        .setIntent(intent, getClassLoader())
        .getActivity(this, 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Click target for DEFAULT successes, wrapping buildActivityIntent with request code 0.
   */
  private PendingIntent createActivityPendingIntent(final InstallNotificationService.InstallOperation op) {
    return SecurePendingIntent.newBuilder()
        .setIntent(buildActivityIntent(op), getClassLoader())
        .getActivity(this, 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Update flows always go to the stub install screen in update mode; other flows launch the app
   * or fall back to the install screen.
   */
  private Intent buildIntentForPackage(String packageName, boolean isUpdateFlow) {
    if (isUpdateFlow) {
      return buildStubInstallIntent(packageName, true);
    } else {
      return buildPackageIntent(packageName);
    }
  }

  /**
   * Opens StubInstallActivity for the package in a fresh task that is kept out of recents and
   * history.
   */
  private Intent buildStubInstallIntent(String packageName, boolean isUpdateFlow) {
    final Intent intent = new Intent();
    intent.setComponent(
        new ComponentName(
            getPackageName(),
            "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity"));
    // As in createSuccessPendingIntent, the package category keeps PendingIntents for different
    // packages apart.
    intent.addCategory(packageName);
    intent.putExtra(InstallNotificationService.package_name, packageName);
    intent.putExtra("update_flow", isUpdateFlow);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

    return intent;
  }

  private PendingIntent createStubPendingIntent(String packageName, boolean isUpdateFlow) {
    return SecurePendingIntent.newBuilder()
        .setIntent(buildIntentForPackage(packageName, isUpdateFlow), getClassLoader())
        .getActivity(this, 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Pure delegation to buildIntentForPackage.
   */
  private Intent getInstallIntent(String packageName, boolean isUpdateFlow) {
    return buildIntentForPackage(packageName, isUpdateFlow);
  }

  /**
   * Default click target of the in-progress notification when the caller supplies none.
   */
  private PendingIntent createInstallPendingIntent(String packageName, boolean isUpdateFlow) {
    return SecurePendingIntent.newBuilder()
        .setIntent(getInstallIntent(packageName, isUpdateFlow), getClassLoader())
        .getActivity(this, 0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Observes every update known to UpdateServiceClient; only updates present in operationsById are
   * acted on.
   */
  private class UpdateListener implements UpdateInfoListener {
    @Override
    public void onCreated(UpdateInfo updateInfo, UpdateInfoListener.CreationType creationType) {
      // No-op
    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> changedFields) {
      // Only final states are handled here; intermediate progress comes through ProgressListener.
      if (updateInfo.getState().isFinal()) {
        final InstallNotificationService.InstallOperation op = operationsById.get(updateInfo.getUpdateId());
        if (op != null) {
          onUpdateInFinalState2(op);
        }
      }
    }

    /**
     * A deleted update record is handled as a cancellation of its operation.
     */
    @Override
    public void onDeleted(UpdateInfo updateInfo) {
      InstallNotificationService.InstallOperation op = operationsById.get(updateInfo.getUpdateId());
      if (op != null) {
        onOperationCancelled2(op);
      }
    }

    @Override
    public void onModuleChanged(
        UpdateInfo updateInfo, UpdateModuleInfo moduleInfo, Set<String> changedFields) {
      // No-op
    }
  }

  /**
   * Receives tracker updates and re-renders the matching operation, ignoring updates that are no
   * longer tracked.
   */
  private class ProgressListener implements UpdateProgressListener {
    @Override
    public void update(
        final UpdateInfo updateInfo, final Optional<DownloadProgress> downloadProgress) {
      final InstallNotificationService.InstallOperation op = operationsById.get(updateInfo.getUpdateId());
      if (op != null) {
        renderProgress2(op, updateInfo, downloadProgress);
      }
    }
  }

  /** An install or update operation whose state is shown in a notification. */
  static class InstallOperation {

    /**
     * Start id that requested this operation, finished in onOperationComplete2.
     */
    final int startId;
    final UpdateInfo updateInfo;
    final InstallNotificationService.NotificationInfo notificationInfo;
    final InstallNotificationService.AppInfo appInfo;
    /**
     * Flow type from the starting intent; may be null and is used only for the success type, while
     * isUpdateFlow reads the flow from updateInfo.
     */
    final NotificationFlowType flowType;

    /**
     * Whether the notification should be visible; starts true, is rewritten by renderProgress2 and
     * the final handlers, and is read by updateForegroundState and findForegroundCandidate under
     * the instance lock.
     */
    private boolean notifiable = true;

    /**
     * Tracker stored as a ShutdownListener; cleared when disposed so it is shut down at most once.
     */
    private ShutdownListener progressTracker;

    InstallOperation(
        int startId,
        UpdateInfo updateInfo,
        InstallNotificationService.NotificationInfo notificationInfo,
        InstallNotificationService.AppInfo appInfo,
        NotificationFlowType flowType) {
      this.startId = startId;
      this.updateInfo = updateInfo;
      this.notificationInfo = notificationInfo;
      this.appInfo = appInfo;
      this.flowType = flowType;
    }

    /**
     * Based on the flow recorded in updateInfo, which may differ from the flowType field.
     */
    public boolean isUpdateFlow() {
      return this.updateInfo.getFlow() == Flow.UPDATE;
    }

    public synchronized void setNotifiable(boolean notifiable) {
      this.notifiable = notifiable;
    }

    public synchronized boolean isNotifiable() {
      return notifiable;
    }

    public synchronized void setProgressTracker(ShutdownListener pt) {
      progressTracker = pt;
    }

    /**
     * The tracker is taken and cleared under the lock and shut down outside it, so concurrent
     * calls from completion and onDestroy call onShutdown only once.
     */
    public void disposeProgressTracker2() {
      DebugLogger.debug(tag, "disposeProgressTracker()");
      ShutdownListener pt;
      synchronized (this) {
        pt = progressTracker;
        progressTracker = null;
      }
      // Null when no tracker was attached or it was already disposed.
      if (pt != null) {
        pt.onShutdown();
      }
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper("InstallOperation")
          .add("startId", startId)
          .add("app", appInfo)
          .add("updateState", updateInfo.getState())
          .add("hasProgressTracker", progressTracker != null)
          .toString();
    }
  }

  /**
   * Holds the mutable builder that every render step changes in place, plus the package and the
   * tag and id pair under which the regular notification is posted or cancelled.
   */
  static class NotificationInfo {
    final NotificationCompat.Builder builder;
    final String packageName;

    /**
     * Tag and id obtained from InstallNotificationManager in buildNotificationInfo; printed by
     * toString.
     */
    final String tag;
    final int id;

    NotificationInfo(NotificationCompat.Builder builder, String packageName, String tag, int id) {
      this.builder = builder;
      this.packageName = packageName;
      this.tag = tag;
      this.id = id;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper("NotificationInfo").add("id", id).add("tag", tag).toString();
    }
  }

  /**
   * App name, package, large icon and small notification icon validated by buildAppInfo; none of
   * them is null or empty once constructed there.
   */
  static class AppInfo {
    final String appName;
    final String packageName;
    final Drawable icon;

    /** Small icon of the notification */
    final int notificationIcon;

    private AppInfo(String appName, String packageName, Drawable icon, int notificationIcon) {
      this.appName = appName;
      this.packageName = packageName;
      this.icon = icon;
      this.notificationIcon = notificationIcon;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper("AppInfo").add("packageName", packageName).toString();
    }
  }

  /**
   * Success presentation chosen by getSuccessNotificationType; DEFAULT applies when labels are
   * disabled or the flow is neither manual nor autodownload.
   */
  enum InstallSuccessNotificationType {
    MANUAL_ZR,
    MANUAL_NONZR,
    AUTODOWNLOAD_ZR,
    AUTODOWNLOAD_NONZR,
    DEFAULT
  }
}
