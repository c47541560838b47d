/*
 * Serves a call-only provider through which verified family stub apps drive their app's update.
 * callUnchecked checks the caller, picks a method by name and routes it to a helper that reads or
 * changes records in UpdateInfoStore and the update manager. get_release_info stores a fetched
 * release as a NEW update, and start_flow_from_download or install hands it to the update manager,
 * which replaces the NEW record. install, cancel and get_update_state then act on the resulting
 * update. Each answer is a Bundle, and a failure comes back as an exception Bundle.
 */
package com.facebook.oxygen.appmanager.openstub;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.CallerVerifier;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosState;
import com.facebook.oxygen.appmanager.ui.landing.fetch.ReleaseInfoFetcher;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;

/**
 * The open-stub API (OpenStubContract.PROVIDER) for family stub apps: the release of a stub's app
 * becomes a NEW update marked is_open_stub_update, which the stub starts by download (the install
 * queue then holds it until the caller asks to install it) or installs at once. Calls only; every
 * type and CRUD operation throws UnsupportedOperationException.
 */
public class OpenStubProvider extends AbstractContentProvider {

  private final Lazy<CallerVerifier> callerVerifier =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.CALLER_VERIFIER);
  private final Lazy<UpdateServiceClient> updateManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER2);
  private final Lazy<UpdateInfoStore> updateInfoStore =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE);
  private final Lazy<ReleaseInfoFetcher> releaseInfoFetcher =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_INFO_FETCHER);
  private final Lazy<PreloadedAppManager> preloadedAppManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER);
  private final Lazy<LocalApkManager> localApkManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.LOCAL_APK_MANAGER);
  private final Lazy<EarlyTosState> earlyTosState =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.EARLY_TOS_STATE);
  private final Lazy<IpcExceptionHandler> ipcExceptionHandler =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER);
  private final Lazy<Clock> clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID);
  private final Lazy<ErrorLogger> errorLogger =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);

  /** Callers from other apps are checked in callUnchecked. */
  @Override
  protected boolean isCallerAllowed() {
    return true;
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public Bundle callUnchecked(String method, String arg, Bundle extras) {
    // The caller is verified first, so an untrusted call fails before the method is examined.
    try {
      ensureFamilyCaller();
      // With no extras, every flag read below is false and a missing package name is refused.
      Bundle params = extras != null ? extras : Bundle.EMPTY;
      switch (method) {
        case "should_show_early_tos":
          return shouldShowEarlyTos(getStubPackageName(params));
        case "get_release_info":
          // force_fetch is false when absent.
          return getReleaseInfo(getStubPackageName(params), params.getBoolean("force_fetch"));
        case "start_flow_from_download":
          // The metered-network permission is false when absent.
          return startFlowFromDownload(
              getOpenStubUpdate(params), params.getBoolean("allow_download_over_metered_network"));
        case "start_flow_with_local_apk":
          return startFlowWithLocalApk(getStubPackageName(params));
        case "install":
          return install(getOpenStubUpdate(params));
        case "cancel":
          return cancel(getOpenStubUpdate(params));
        case "get_update_state":
          return describe(getOpenStubUpdate(params));
        default:
          // A null method also ends in the catch below, because switching on a null string throws.
          throw new IllegalArgumentException("Call for method '" + method + "' is not supported");
      }
    } catch (Exception e) {
      // A failure is answered, not thrown, including the SecurityException from an unverified
      // caller: the handler's Bundle goes under "exception".
      Bundle returnBundle = new Bundle();
      returnBundle.putBundle("exception", ipcExceptionHandler.get().toBundle(e));
      return returnBundle;
    }
  }

  private void ensureFamilyCaller() {
    // prepare runs before getCallerInfo; a null caller info, or one not marked verified, is
    // refused.
    callerVerifier.get().prepare();
    SignatureVerifier.CallerInfo callerInfo = callerVerifier.get().getCallerInfo();
    if (callerInfo == null || !callerInfo.verified) {
      throw new SecurityException("Caller not trusted");
    }
  }

  /** The package must be one of the preloaded stubs the app manager knows. */
  private String getStubPackageName(Bundle params) {
    String packageName = params.getString("package_name");
    // A name is accepted only when PreloadedAppManager returns a preloaded app for it; a missing
    // name is refused with the same message, which then shows null.
    if (packageName == null || preloadedAppManager.get().getPreloadedApp(packageName) == null) {
      throw new IllegalArgumentException("Package '" + packageName + "' is not an open stub");
    }
    return packageName;
  }

  /** Only updates this API started may be driven through it. */
  private UpdateInfo getOpenStubUpdate(Bundle params) {
    // A missing update_id is looked up as -1.
    long updateId = params.getLong("update_id", -1L);
    Optional<UpdateInfo> update = updateInfoStore.get().get(updateId);
    // A stored update without the is_open_stub_update flag is refused even when it exists.
    if (!update.isPresent() || !update.get().getSnapshot().isOpenStubUpdate()) {
      throw new IllegalArgumentException("No open stub update " + updateId);
    }
    return update.get();
  }

  private Bundle shouldShowEarlyTos(String packageName) {
    Bundle result = new Bundle();
    // Answers only the package's early TOS state; no update is read or made.
    result.putBoolean("should_show_early_tos", earlyTosState.get().isEarlyTosPending(packageName));
    return result;
  }

  /**
   * Without force_fetch a running open stub update of the package is answered; otherwise the
   * release is fetched and kept as a NEW update, which start_flow_from_download or install starts.
   */
  private Bundle getReleaseInfo(String packageName, boolean forceFetch) throws Exception {
    // The package's latest stored update, whatever started it; null when there is none.
    UpdateInfo running =
        UpdateServiceClient.findLatestRelease(updateInfoStore.get().findByName(packageName), packageName);
    // A stored open stub update is answered as is, without version fields. An update that is not
    // marked as an open stub update does not stop the fetch.
    if (!forceFetch && running != null && running.getSnapshot().isOpenStubUpdate()) {
      return describe(running);
    }
    Optional<ReleaseInfo> release = releaseInfoFetcher.get().fetchReleaseInfo(packageName);
    if (!release.isPresent()) {
      throw new IllegalStateException("No release for " + packageName);
    }
    long now = clock.get().now();
    // Each fetch adds a new NEW record, and nothing here removes an earlier one for the package.
    // The record has no modules, takes the release's permissions and explicit-approval policy, and
    // is marked as an open stub update so that the later calls accept it.
    UpdateInfo update = updateInfoStore.get().createInfo(
        packageName,
        release.get().versionCode,
        ImmutableList.<UpdateModuleInfo>of(),
        ImmutableSet.copyOf(release.get().permissions),
        UpdateInfo.newBuilder()
            .setCreatedTs(now)
            .setStateAndTs(UpdateState.NEW, now)
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.EXPLICIT_APPROVAL)
            .applyReleaseInfo(release.get(), errorLogger.get())
            .putBoolean("is_open_stub_update", true)
            .build());
    // Only the fetch path adds version_code, version_name and file_size to the answer.
    Bundle result = describe(update);
    result.putInt("version_code", release.get().versionCode);
    result.putString("version_name", release.get().versionName);
    result.putLong("file_size", release.get().fileSize);
    return result;
  }

  /** Starts the download; the install queue then holds the update until install. */
  private Bundle startFlowFromDownload(UpdateInfo update, boolean allowMetered) throws Exception {
    // The metered setting rides in the builder that startFlow completes.
    return describe(startFlow(update, UpdateInfo.newBuilder().setDownloadAllowMetered(allowMetered)));
  }

  /**
   * The NEW update's release goes through the update manager, approved by the stub's call; the
   * update it makes takes the NEW one's place.
   */
  private UpdateInfo startFlow(UpdateInfo update, UpdateInfo.UpdateInfoBuilder extras) throws Exception {
    // Only a NEW record holds a release that has not yet been handed to the update manager; any
    // other state is refused, so a flow is not started twice.
    if (update.getState() != UpdateState.NEW) {
      throw new IllegalStateException("Update " + update.getUpdateId() + " is " + update.getState());
    }
    // The NEW record is removed before the update manager is asked, and the answer describes the
    // update the manager returns; further calls should use the update_id from that answer.
    updateInfoStore.get().remove(update.getUpdateId());
    // The release is rebuilt from the record's snapshot, revision, events and tags. get() blocks
    // this call until the update manager's future completes.
    return updateManager.get().updateRelease(
        update.getSnapshot().toReleaseInfo(
            update.getPackageName(), update.getRevision(), update.getEvents(), update.getTags()),
        Policy.EXPLICIT_APPROVAL,
        extras.putBoolean("is_open_stub_update", true).setUserApproval(Approval.APPROVED).build()).get();
  }

  /** The stub's bundled APK is copied to the sandbox and installed as its release. */
  private Bundle startFlowWithLocalApk(String packageName) throws Exception {
    // A null copy means there is no bundled APK; the fetch is then skipped and the call fails
    // below.
    File apk = localApkManager.get().copyApkToSandbox(packageName);
    Optional<ReleaseInfo> release =
        apk != null ? releaseInfoFetcher.get().fetchReleaseInfo(packageName) : Optional.<ReleaseInfo>absent();
    if (!release.isPresent()) {
      throw new IllegalStateException("No local APK release for " + packageName);
    }
    // Unlike startFlow, this uses the user-initiated policy, sets no approval and points the
    // update at the sandboxed copy by its canonical path.
    return describe(updateManager.get().updateRelease(
        release.get(),
        Policy.USER_INITIATED,
        UpdateInfo.newBuilder()
            .putBoolean("is_open_stub_update", true)
            .setPrefetchedApkUri(apk.getCanonicalPath())
            .build()).get());
  }

  /**
   * A NEW update is started past the install queue; one the install queue holds is installed now.
   */
  private Bundle install(UpdateInfo update) throws Exception {
    if (update.getState() == UpdateState.NEW) {
      return describe(startFlow(update, UpdateInfo.newBuilder().setSkipInstallQueue(true)));
    }
    // For any other state, the queued install is started and awaited, then the record is read
    // again so the answer shows its state after the call; the final get() throws if the record is
    // gone.
    updateManager.get().startQueuedInstall(update.getUpdateId(), true).get();
    return describe(updateInfoStore.get().get(update.getUpdateId()).get());
  }

  private Bundle cancel(UpdateInfo update) throws Exception {
    Bundle result = new Bundle();
    // The answer holds the id and whether the update manager reports the update as canceled; the
    // update is not described afterwards.
    result.putLong("update_id", update.getUpdateId());
    result.putBoolean("canceled",
        updateManager.get().cancelUpdate(update.getUpdateId(), "Open stub requested.").get());
    return result;
  }

  /**
   * The common answer, with the id, package, revision and the state's enum name; getReleaseInfo
   * adds version fields to it.
   */
  private static Bundle describe(UpdateInfo update) {
    Bundle result = new Bundle();
    result.putLong("update_id", update.getUpdateId());
    result.putString("package_name", update.getPackageName());
    result.putInt("revision", update.getRevision());
    result.putString("state", update.getState().name());
    return result;
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues cv) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
