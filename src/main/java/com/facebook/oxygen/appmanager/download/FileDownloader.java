/*
 * Schedules, queries and removes file downloads through either the Android download manager or the
 * Catalyst download manager, and keeps per-download Extras in a MultifileDownloadIds store.
 * enqueue builds a request on the chosen backend, turns the backend's id into a prefixed id with
 * DownloadIds, and stores the extras under that prefixed id. Later calls use the prefix to route
 * back to the right backend, and DownloadIds.normalizeId to recover the backend's own id.
 * onDownloadComplete looks up a finished download, dispatches it to DownloadCompleteDispatcher and
 * records in its extras that the event was sent. All access to the extras store goes through one
 * private lock.
 */
package com.facebook.oxygen.appmanager.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.api.android.AndroidDownloadStatus;
import com.facebook.oxygen.appmanager.download.api.android.AndroidDownloadManager;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadManager;
import com.facebook.oxygen.appmanager.download.api.request.DownloadRequest;
import com.facebook.oxygen.appmanager.download.extras.MultifileDownloadIds;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.extras.ExtrasBuilder;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeException;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.http.useragent.UserAgentProvider;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FileDownloader {

  private final static Class<?> logClass = FileDownloader.class;
  private final Provider<Context> contextProvider;
  private final Provider<Clock> clockProvider;
  private final Provider<UserAgentProvider> userAgentProvider;
  private final Provider<Secret> accessTokenProvider;
  private final Provider<AndroidDownloadManager> androidDownloadManager;
  private final Provider<CatalystDownloadManager> catalystDownloadManager;
  private final Provider<MultifileDownloadIds> downloadStore;
  private final Provider<FeatureFlags> featureGatekeeper;
  private final Provider<ThreadEnforcer> threadChecker;
  private final Provider<DownloadProgressDispatcher> listenerRegistry;
  private final Provider<RestrictedModeController> restrictedModeChecker;
  private final Provider<DownloadCompleteDispatcher> downloadRecordStore;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<CountersStore> eventLogger;
  /**
   * Guards every read and write of downloadStore in this class. It also covers the backend
   * enqueue, so a new id and its extras are stored in one step.
   */
  private final Object lock;
  private InjectionContext injectionContext;

  /**
   * Volatile so that the unsynchronized null check in getInstance sees a fully constructed
   * instance.
   */
  private static volatile FileDownloader sInstance;

  /**
   * Lazy singleton built against the application injector, not the given one. The injection scope
   * is exited and the pooled context released even if construction throws. When
   * PooledInjectionContext.obtain returns null, nothing is built and the current sInstance,
   * possibly still null, is returned. The second argument is ignored.
   */
  public static final FileDownloader getInstance(
          final InjectionContext injector,
          Object ignored) {
    if (sInstance == null) {
      synchronized (FileDownloader.class) {
        PooledInjectionContext pooledInjection = PooledInjectionContext.obtain(sInstance, injector);
        if (pooledInjection != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            InjectorRegistry.enterScope(applicationInjector);
            try {
              sInstance = new FileDownloader(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjection.release();
          }
        }
      }
    }
    return sInstance;
  }

  public FileDownloader(InjectionContext injector) {
    // The injection context is assigned before the providers are created.
    injectionContext = new InjectionContext(0, injector);
    contextProvider = InjectorRegistry.getProvider(BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    clockProvider = InjectorRegistry.getProvider(BindingKeys.CLOCK_ID, injectionContext);
    errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionContext);
    downloadStore = InjectorRegistry.getProvider(BindingKeys.MULTIFILE_DOWNLOAD_IDS, injectionContext);
    downloadRecordStore =
        InjectorRegistry.getProvider(BindingKeys.DOWNLOAD_COMPLETE_DISPATCHER_PROVIDER_ID, injectionContext);
    listenerRegistry =
        InjectorRegistry.getProvider(BindingKeys.DOWNLOAD_PROGRESS_DISPATCHER_PROVIDER_ID, injectionContext);
    userAgentProvider = InjectorRegistry.getProvider(BindingKeys.userAgentProviderId, injectionContext);
    featureGatekeeper = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, injectionContext);
    accessTokenProvider = InjectorRegistry.getProvider(BindingKeys.ACCESS_TOKEN_PROVIDER_ID, injectionContext);
    androidDownloadManager =
        InjectorRegistry.getProvider(BindingKeys.ANDROID_DOWNLOAD_MANAGER_PROVIDER_ID, injectionContext);
    catalystDownloadManager =
        InjectorRegistry.getProvider(BindingKeys.CATALYST_DOWNLOAD_MANAGER_PROVIDER_ID, injectionContext);
    threadChecker = InjectorRegistry.getProvider(BindingKeys.THREAD_ENFORCER, injectionContext);
    restrictedModeChecker =
        InjectorRegistry.getProvider(BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    eventLogger = InjectorRegistry.getProvider(BindingKeys.COUNTERS_STORE, injectionContext);
    lock = new Object();
  }

  /**
   * Listener bookkeeping is delegated wholly to DownloadProgressDispatcher, keyed by the
   * downloadId passed in.
   */
  public void addListener(long downloadId, DownloadProgressListener listener) {
    listenerRegistry.get().addListener(downloadId, listener);
  }

  public void removeListener(long downloadId, DownloadProgressListener listener) {
    listenerRegistry.get().removeListener(downloadId, listener);
  }

  /**
   * Returns the prefixed id that the other id-taking methods here expect. In restricted mode it
   * reports the event and throws RestrictedModeException, and nothing is enqueued or stored.
   * config.initialExtras must be non-null, since toBuilder is called on it.
   */
  public long enqueue(DownloadConfig config) throws RestrictedModeException {
    threadChecker.get().assertNotMainThread();

    // handle extras
    Extras extras = config.initialExtras;
    DebugLogger.debug(logClass, "Download request: %s, extras: %s", config, extras);

    if (restrictedModeChecker.get().isRestricted()) {
      restrictedModeChecker
              .get()
              .reportRestrictedEvent("downloader", "download for " + config.downloadUri);
      throw new RestrictedModeException("Cannot download while in restricted mode.");
    }

    String catalystDownloadKey = DownloadState.catalystDownloadKey;
    boolean useCatalystDownload = config.useCatalystDownload;
    // Records the backend choice in the stored extras under a private_state_ key, so the choice
    // travels with the download.
    extras = extras.toBuilder().putBoolean(catalystDownloadKey, useCatalystDownload).build();

    // create the request
    DownloadRequest request;
    if (useCatalystDownload) {
      request = catalystDownloadManager.get().newEnqueueBuilder();
    } else {
      request = androidDownloadManager.get().newRequestBuilder();
    }

    Uri remoteUri = Uri.parse(config.downloadUri);
    request.setRemoteUri(remoteUri);

    // localFileUri is resolved relative to getDownloadDirectory, so "apps/a.apk" lands in
    // fileDownloader/apps/a.apk under the downloads directory. Its parent directories are created
    // before the URI is handed to the request.
    File localFile = new File(getDownloadDirectory(), config.localFileUri);
    localFile.getParentFile().mkdirs();
    request.setLocalUri(Uri.fromFile(localFile));

    request.setAllowedOverMetered(config.allowMetered);
    request.setAllowedOverRoaming(config.allowRoaming);

    // The OAuth header is added only when shouldSendAuthToken passes and the token is non-empty.
    // The token provider is read twice, once to test the token and once to unwrap it.
    if (shouldSendAuthToken(remoteUri)) {
      if (!Secret.isNullOrEmpty(accessTokenProvider.get())) {
        request.addHeader(
                "Authorization",
                "OAuth "
                        + accessTokenProvider
                        .get()
                        .unwrap(
                                Secret.RedactionReason.ofWithDetail(
                                        "T6770213",
                                        "Do we really need to send access tokens to Android download manager?")));
      }
    }
    // These two headers are added to every request, whatever the host.
    request.addHeader("User-Agent", userAgentProvider.get().getUserAgent());
    request.addHeader("Accept", "application/octet-stream");

    // enqueue the download and process & store the result
    long downloadId;
    // Enqueueing, prefixing and storing the extras all happen under the lock. getDownloadInfo
    // queries the backend under the same lock, so it cannot find a just-enqueued download before
    // its extras are written.
    synchronized (lock) {
      long suggestedDownloadId = request.enqueue();
      if (useCatalystDownload) {
        downloadId = DownloadIds.toCatalystId(suggestedDownloadId);
      } else {
        downloadId = DownloadIds.toAndroidId(suggestedDownloadId);
      }

      downloadStore.get().write(downloadId, extras);
    }

    DebugLogger.debug(logClass, "New download scheduled: %d", downloadId);
    return downloadId;
  }

  /**
   * Only Catalyst downloads qualify: any other id, Android ones included, throws
   * IllegalArgumentException before the backend is touched. Example: allowedOverMetered true with
   * ZERO_RATING sends allowed true and refund reason 2, while allowedOverMetered false sends
   * refund reason 0 and never reads reason. Returns whatever the Catalyst update call returns.
   */
  public boolean updateNetworkRestriction(
          long downloadId,
          boolean allowedOverMetered,
          boolean allowedOverRoaming,
          NetworkRestrictionUpdateReason reason) {
    if (!DownloadIds.isCatalystId(downloadId)) {
      throw new IllegalArgumentException(
              "Only Catalyst downloads can be updated. Id received: " + downloadId);
    }

    // Refund reason 0 means no refund, 1 user consent, 2 zero rating. reason is read only when
    // metered data is allowed, and a null reason there throws NullPointerException from the switch.
    // Only the metered limit reaches Catalyst; roaming is not changed here.
    int refundReason = 0;
    if (allowedOverMetered) {
      switch (reason) {
        case USER_CONSENT:
          refundReason = 1;
          break;
        case ZERO_RATING:
          refundReason = 2;
          break;
      }
    }

    // The Catalyst builder takes the backend's own id, so the prefix is stripped first.
    return catalystDownloadManager
            .get()
            .newRemoveBuilder(DownloadIds.normalizeId(downloadId))
            .setRefundReason(refundReason)
            .setAllowed(allowedOverMetered)
            .update();
  }

  /**
   * Read by updateNetworkRestriction only when metered data is being allowed.
   */
  public enum NetworkRestrictionUpdateReason {
    USER_CONSENT,
    ZERO_RATING
  }

  boolean shouldSendAuthToken(Uri remoteUri) {
    // The token is only sent over HTTPS to .facebook.com hosts, and only while the flag is on
    if (!featureGatekeeper
            .get()
            .isEnabled("appmanager_download_manager_auth_token")) {
      return false;
    }

    // String.equals is case-sensitive, so only a scheme returned exactly as "https" passes.
    if (!"https".equals(remoteUri.getScheme())) {
      return false;
    }

    String domain = remoteUri.getHost();
    if (domain == null) {
      return false;
    }
    return domain.endsWith(".facebook.com");
  }

  /**
   * Rebuilt on each call from the app's external downloads directory. getExternalFilesDir returns
   * null when shared storage is unavailable, and File with a null parent then yields the relative
   * path "fileDownloader".
   */
  public File getDownloadDirectory() {
    return new File(
            contextProvider.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fileDownloader");
  }

  /**
   * Deletes the stored extras before asking the backend to drop the download: Android removals are
   * scheduled, Catalyst ones are removed directly. An id with neither prefix is only logged as a
   * warning, so nothing is deleted and no exception escapes.
   */
  public void remove(long downloadId) {
    threadChecker.get().assertNotMainThread();

    DebugLogger.debug(logClass, "Download remove request: %d", downloadId);
    long legacyDownloadId = DownloadIds.normalizeId(downloadId);

    synchronized (lock) {
      if (DownloadIds.isAndroidId(downloadId)) {
        downloadStore.get().delete(downloadId);
        androidDownloadManager.get().scheduleRemoval(legacyDownloadId);
      } else if (DownloadIds.isCatalystId(downloadId)) {
        downloadStore.get().delete(downloadId);
        catalystDownloadManager.get().removeDownload(legacyDownloadId);
      } else {
        errorReporter
            .get()
            .logWarning("FILE_DOWNLOADER_INVALID_DOWNLOAD_ID", Long.toString(downloadId));
      }
    }
  }

  /**
   * Package-private entry point for a finished download. Once the completion flag has been
   * written, a repeat call only bumps a counter, so a download is dispatched once per stored flag.
   */
  void onDownloadComplete(long downloadId) {
    threadChecker.get().assertNotMainThread();

    DebugLogger.debug(logClass, "Download complete: %d", downloadId);

    Optional<DownloadInfo> maybeDownloadInfo = getDownloadInfo(downloadId);
    if (!maybeDownloadInfo.isPresent()) {
      DebugLogger.debug(logClass, "Download info not found: %d", downloadId);
      return;
    }

    DownloadInfo downloadInfo = maybeDownloadInfo.get();
    Extras extras = downloadInfo.extras;

    DebugLogger.debug(logClass, "On download complete: %d, extras = %s", downloadId, extras);

    // Check extras. If completion event already sent, exit
    DownloadState state = readState(extras);
    if (state.completionEventSent) {
      eventLogger.get().incrementCounter("/download/errors/duplicate_complete_event");
      return;
    }

    // Check download status. If the download is not completed, do not do anything for now (raise a
    // warning)
    if (downloadInfo.status != DownloadStatus.STATUS_SUCCESSFUL
            && downloadInfo.status != DownloadStatus.STATUS_FAILED) {
      errorReporter
          .get()
          .logWarning(
            "FILE_DOWNLOADER_DOWNLOAD_NOT_COMPLETE",
            "Uncompleted download reported as completed: "
              + " status = " + downloadInfo.status
              + " reason = " + downloadInfo.reason);
      // Returning without writing state leaves completionEventSent false, so a later call that
      // sees a finished status can still dispatch.
      return;
    }

    // Notify other parties about the completed download
    downloadRecordStore.get().dispatch(downloadInfo);

    // Update extras to mark this download as complete.
    state.completionEventSent = true;
    // Runs only after dispatch returns. If dispatch throws, the flag stays unwritten and the next
    // call dispatches again. The timestamp is the current time from the injected Clock.
    state.expirationTimestamp = clockProvider.get().now();

    // The builder starts empty, so the Extras written here holds only the two state keys, not the
    // extras read above.
    ExtrasBuilder extrasBuilder = Extras.builder();
    writeState(state, extrasBuilder);
    synchronized (lock) {
      downloadStore.get().write(downloadId, extrasBuilder.build());
    }
  }

  /**
   * Missing keys default to false and 0, so a download with no stored state counts as not yet
   * reported.
   */
  private DownloadState readState(Extras extras) {
    DownloadState state = new DownloadState();
    state.completionEventSent = extras.getBoolean(DownloadState.completionEventSentKey, false);
    state.expirationTimestamp = extras.getLong(DownloadState.expirationTimestampKey, 0);
    return state;
  }

  /**
   * Writes the same two keys that readState reads, so a round trip keeps both fields.
   */
  private void writeState(DownloadState state, ExtrasBuilder extrasBuilder) {
    extrasBuilder
        .putBoolean(DownloadState.completionEventSentKey, state.completionEventSent)
        .putLong(DownloadState.expirationTimestampKey, state.expirationTimestamp);
  }

  /**
   * Routes by id prefix. It returns absent for an unknown prefix, after logging a warning, and for
   * an id the backend no longer knows. The whole lookup holds the lock, which Java monitors let
   * getAndroidDownloadInfo take again on the same thread.
   */
  public Optional<DownloadInfo> getDownloadInfo(long downloadId) {
    threadChecker.get().assertNotMainThread();

    synchronized (lock) {
      if (DownloadIds.isAndroidId(downloadId)) {
        return getAndroidDownloadInfo(downloadId);
      } else if (DownloadIds.isCatalystId(downloadId)) {
        return getCatalystDownloadInfo(downloadId);
      } else {
        errorReporter
            .get()
            .logWarning("FILE_DOWNLOADER_INVALID_DOWNLOAD_ID", Long.toString(downloadId));
        return Optional.absent();
      }
    }
  }

  private Optional<DownloadInfo> getAndroidDownloadInfo(long prefixedId) {
    long downloadId = DownloadIds.normalizeId(prefixedId);
    synchronized (lock) {
      Optional<AndroidDownloadStatus> result = androidDownloadManager.get().getDownload(downloadId);
      if (!result.isPresent()) {
        return Optional.absent();
      }
      return Optional.of(toAndroidDownloadInfo(result.get(), downloadStore.get().read(prefixedId)));
    }
  }

  /**
   * Takes no lock itself; its only caller, getDownloadInfo, already holds it.
   */
  private Optional<DownloadInfo> getCatalystDownloadInfo(long prefixedId) {
    long downloadId = DownloadIds.normalizeId(prefixedId);
    Optional<com.facebook.oxygen.appmanager.download.api.catalyst.DownloadInfo> result = catalystDownloadManager.get().queryDownload(downloadId);
    if (!result.isPresent()) {
      return Optional.absent();
    }
    return Optional.of(toCatalystDownloadInfo(result.get(), downloadStore.get().read(prefixedId)));
  }

  /**
   * Both backends are queried before the lock is taken, so only the extras reads are serialized.
   * Android entries come first, then Catalyst ones. Each raw backend id is re-prefixed to find its
   * extras.
   */
  public List<DownloadInfo> getAllDownloads() {
    threadChecker.get().assertNotMainThread();

    List<DownloadInfo> result = new ArrayList();
    List<AndroidDownloadStatus> androidDownloads = androidDownloadManager.get().getAllDownloads();
    List<com.facebook.oxygen.appmanager.download.api.catalyst.DownloadInfo> catalystDownloads = catalystDownloadManager.get().queryAllDownloads();
    synchronized (lock) {
      for (AndroidDownloadStatus download : androidDownloads) {
        result.add(toAndroidDownloadInfo(download, downloadStore.get().read(DownloadIds.toAndroidId(download.id))));
      }
      for (com.facebook.oxygen.appmanager.download.api.catalyst.DownloadInfo download : catalystDownloads) {
        result.add(toCatalystDownloadInfo(download, downloadStore.get().read(DownloadIds.toCatalystId(download.id))));
      }
    }
    return result;
  }

  /**
   * The id must be the prefixed id returned by enqueue, since extras are stored under it.
   */
  public Extras getExtras(Long downloadId) {
    synchronized (lock) {
      return downloadStore.get().read(downloadId);
    }
  }

  /**
   * Merges rather than replaces: the stored extras are read, the given ones added with putAll, and
   * the result written back. All of this happens under the lock, so no other locked writer can
   * slip in between the read and the write.
   */
  public void setExtras(Long downloadId, Extras extras) {
    synchronized (lock) {
      Extras oldExtras = downloadStore.get().read(downloadId);
      Extras newExtras = oldExtras.toBuilder().putAll(extras).build();
      downloadStore.get().write(downloadId, newExtras);
    }
  }

  protected Set<Long> getAllDownloadIds() {
    synchronized (lock) {
      return downloadStore.get().getIds();
    }
  }

  /**
   * The three false literals stand where toCatalystDownloadInfo passes true and the Catalyst
   * metered and roaming flags. Android entries therefore always report those values as false,
   * whatever the request allowed.
   */
  private DownloadInfo toAndroidDownloadInfo(AndroidDownloadStatus androidDownload, Extras extras) {
    long downloadId = DownloadIds.toAndroidId(androidDownload.id);
    return new DownloadInfo(
        downloadId,
        false,
        toDownloadStatus(androidDownload.status),
        toDownloadReason(androidDownload.reason),
        androidDownload.uri,
        androidDownload.localUri,
        false,
        false,
        androidDownload.totalSize,
        androidDownload.bytesSoFar,
        androidDownload.lastModified,
        extras);
  }

  private DownloadStatus toDownloadStatus(int status) {
    switch (status) {
      case DownloadManager.STATUS_PENDING:
        return DownloadStatus.STATUS_PENDING;
      case DownloadManager.STATUS_PAUSED:
        return DownloadStatus.STATUS_PAUSED;
      case DownloadManager.STATUS_RUNNING:
        return DownloadStatus.STATUS_RUNNING;
      case DownloadManager.STATUS_SUCCESSFUL:
        return DownloadStatus.STATUS_SUCCESSFUL;
      case DownloadManager.STATUS_FAILED:
        return DownloadStatus.STATUS_FAILED;
      default:
        return DownloadStatus.STATUS_UNKNOWN;
    }
  }

  /**
   * Unlike toCatalystDownloadReason, this leaves code 1011 unmapped, so it falls to UNKNOWN.
   * Neither mapping yields ERROR_MULTIPLE_ERRORS; only DownloadReason.fromInt can return it.
   */
  private DownloadReason toDownloadReason(int reason) {
    switch (reason) {
      case DownloadManager.ERROR_FILE_ERROR:
        return DownloadReason.ERROR_FILE_ERROR;
      case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
        return DownloadReason.ERROR_UNHANDLED_HTTP_CODE;
      case DownloadManager.ERROR_HTTP_DATA_ERROR:
        return DownloadReason.ERROR_HTTP_DATA_ERROR;
      case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
        return DownloadReason.ERROR_TOO_MANY_REDIRECTS;
      case DownloadManager.ERROR_INSUFFICIENT_SPACE:
        return DownloadReason.ERROR_INSUFFICIENT_SPACE;
      case DownloadManager.ERROR_DEVICE_NOT_FOUND:
        return DownloadReason.ERROR_DEVICE_NOT_FOUND;
      case DownloadManager.ERROR_CANNOT_RESUME:
        return DownloadReason.ERROR_CANNOT_RESUME;
      case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
        return DownloadReason.ERROR_FILE_ALREADY_EXISTS;
      case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
        return DownloadReason.PAUSED_WAITING_FOR_NETWORK;
      case DownloadManager.PAUSED_WAITING_TO_RETRY:
        return DownloadReason.PAUSED_WAITING_TO_RETRY;
      case DownloadManager.PAUSED_UNKNOWN:
        return DownloadReason.PAUSED_UNKNOWN;
      case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
        return DownloadReason.PAUSED_QUEUED_FOR_WIFI;
        // Not exposed through the public Android API
      case 1010:
        return DownloadReason.ERROR_BLOCKED;
      case DownloadManager.ERROR_UNKNOWN:
        return DownloadReason.ERROR_UNKNOWN;
      default:
        return DownloadReason.UNKNOWN;
    }
  }

  /**
   * Catalyst reports allowedOverMetered as an int, so any nonzero value becomes true; for example,
   * 2 reads as allowed.
   */
  private DownloadInfo toCatalystDownloadInfo(com.facebook.oxygen.appmanager.download.api.catalyst.DownloadInfo downloadInfo, Extras extras) {
    long downloadId = DownloadIds.toCatalystId(downloadInfo.id);
    return new DownloadInfo(
        downloadId,
        true,
        toCatalystDownloadStatus(downloadInfo.status),
        toCatalystDownloadReason(downloadInfo.reason),
        downloadInfo.uri,
        downloadInfo.localUri,
        downloadInfo.allowedOverMetered != 0,
        downloadInfo.allowedOverRoaming,
        downloadInfo.totalSize,
        downloadInfo.bytesSoFar,
        downloadInfo.lastModified,
        extras);
  }

  private DownloadStatus toCatalystDownloadStatus(int downloadStatus) {
    switch (downloadStatus) {
      case DownloadManager.STATUS_PENDING:
        return DownloadStatus.STATUS_PENDING;
      case DownloadManager.STATUS_PAUSED:
        return DownloadStatus.STATUS_PAUSED;
      case DownloadManager.STATUS_RUNNING:
        return DownloadStatus.STATUS_RUNNING;
      case DownloadManager.STATUS_SUCCESSFUL:
        return DownloadStatus.STATUS_SUCCESSFUL;
      case DownloadManager.STATUS_FAILED:
        return DownloadStatus.STATUS_FAILED;
      default:
        return DownloadStatus.STATUS_UNKNOWN;
    }
  }

  private DownloadReason toCatalystDownloadReason(int downloadReason) {
    switch (downloadReason) {
      case DownloadManager.ERROR_FILE_ERROR:
        return DownloadReason.ERROR_FILE_ERROR;
      case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
        return DownloadReason.ERROR_UNHANDLED_HTTP_CODE;
      case DownloadManager.ERROR_HTTP_DATA_ERROR:
        return DownloadReason.ERROR_HTTP_DATA_ERROR;
      case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
        return DownloadReason.ERROR_TOO_MANY_REDIRECTS;
      case DownloadManager.ERROR_INSUFFICIENT_SPACE:
        return DownloadReason.ERROR_INSUFFICIENT_SPACE;
      case DownloadManager.ERROR_DEVICE_NOT_FOUND:
        return DownloadReason.ERROR_DEVICE_NOT_FOUND;
      case DownloadManager.ERROR_CANNOT_RESUME:
        return DownloadReason.ERROR_CANNOT_RESUME;
      case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
        return DownloadReason.ERROR_FILE_ALREADY_EXISTS;
      case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
        return DownloadReason.PAUSED_WAITING_FOR_NETWORK;
      case DownloadManager.PAUSED_WAITING_TO_RETRY:
        return DownloadReason.PAUSED_WAITING_TO_RETRY;
      case DownloadManager.PAUSED_UNKNOWN:
        return DownloadReason.PAUSED_UNKNOWN;
      case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
        return DownloadReason.PAUSED_QUEUED_FOR_WIFI;
        // Not exposed through the public Android API
      case 1010:
        return DownloadReason.ERROR_BLOCKED;
      case 1011:
        return DownloadReason.ERROR_AUTO_CANCELLED;
      case DownloadManager.ERROR_UNKNOWN:
        return DownloadReason.ERROR_UNKNOWN;
      default:
        return DownloadReason.UNKNOWN;
    }
  }

  /**
   * @deprecated Returns the id as known to the underlying download manager.
   */
  @Deprecated
  public long getLegacyId(long downloadId) {
    // Strips the prefix only, so the result no longer tells which backend owns the id.
    return DownloadIds.normalizeId(downloadId);
  }

  /**
   * Completion bookkeeping kept inside each download's Extras. Every key starts with
   * "private_state_", for example "private_state_is_completion_event_sent".
   */
  static class DownloadState {
    static String statePrefix = "private_state_";
    static String catalystDownloadKey = statePrefix + "catalyst_download";
    static String completionEventSentKey = statePrefix + "is_completion_event_sent";
    static String expirationTimestampKey = statePrefix + "expiration_timestamp";

    boolean completionEventSent;
    long expirationTimestamp;
  }

  /**
   * Immutable description of one request, consumed by enqueue. The constructor null-checks only
   * the two URI strings.
   */
  public static class DownloadConfig {
    public final boolean useCatalystDownload;
    public final String downloadUri;
    public final String localFileUri;
    public final long fileSize;
    public final boolean allowMetered;
    public final boolean allowRoaming;
    public final Extras initialExtras;

    public DownloadConfig(
        boolean useCatalystDownload,
        String downloadUri,
        String localFileUri,
        long fileSize,
        boolean allowMetered,
        boolean allowRoaming,
        Extras initialExtras) {
      Preconditions.checkNotNull(downloadUri);
      Preconditions.checkNotNull(localFileUri);
      this.useCatalystDownload = useCatalystDownload;
      this.downloadUri = downloadUri;
      this.localFileUri = localFileUri;
      this.fileSize = fileSize;
      this.allowMetered = allowMetered;
      this.allowRoaming = allowRoaming;
      this.initialExtras = initialExtras;
    }

    @Override
    public String toString() {
      return "DownloadConfig{"
          + "useCatalystDownload="
          + useCatalystDownload
          + ", "
          + "downloadUri="
          + downloadUri
          + ", "
          + "localFileUri="
          + localFileUri
          + ", "
          + "fileSize="
          + fileSize
          + ", "
          + "allowMetered="
          + allowMetered
          + ", "
          + "allowRoaming="
          + allowRoaming
          + ", "
          + "initialExtras="
          + initialExtras
          + "}";
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (obj instanceof DownloadConfig) {
        DownloadConfig other = (DownloadConfig) obj;
        // Compares the same seven fields that hashCode hashes, keeping equals and hashCode
        // consistent.
        return other.useCatalystDownload == useCatalystDownload
            && other.downloadUri.equals(downloadUri)
            && other.localFileUri.equals(localFileUri)
            && other.fileSize == fileSize
            && other.allowMetered == allowMetered
            && other.allowRoaming == allowRoaming
            && other.initialExtras.equals(initialExtras);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(
          useCatalystDownload,
          downloadUri,
          localFileUri,
          fileSize,
          allowMetered,
          allowRoaming,
          initialExtras);
    }
  }
}
