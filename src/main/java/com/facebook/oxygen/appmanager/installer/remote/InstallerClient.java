package com.facebook.oxygen.appmanager.installer.remote;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerFeatures;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallRequest;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallRequestBundler;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.UninstallRequest;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.UninstallRequestBundler;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class InstallerClient {
  private final String authority;
  /**
   * Built once from the authority, and every provider acquisition uses it.
   */
  private final Uri providerUri;
  private final PackageManager packageManager;
  private final ContentResolver contentResolver;

  public InstallerClient(
      String authority,
      PackageManager packageManager,
      ContentResolver contentResolver) {
    this.authority = authority;
    providerUri = Uri.parse("content://" + authority);
    this.packageManager = packageManager;
    this.contentResolver = contentResolver;
  }

  /**
   * Answered through InstallerFeatures with the package manager, without contacting the provider.
   */
  public boolean isFeatureSupported(int featureId) {
    return InstallerFeatures.isFeatureSupported(packageManager, featureId);
  }

  public long acquireSessionId() {
    // Bundle.getLong returns 0 when the reply has no session_id.
    return callProvider(
        "staging_storage_acquire_session",
        null).getLong("session_id");
  }

  public Uri getStagingUri(long sessionId) {
    Bundle params = new Bundle();
    params.putLong("session_id", sessionId);

    Bundle result = callProvider(
        "staging_storage_acquire_uri",
        params);

    return Uri.parse(result.getString("staging_uri"));
  }

  /**
   * uploadApk and uploadApkStream both end in openApkStream, and neither adds behavior of its own.
   */
  public void uploadApk(Uri stagingUri, File apkFile)
      throws RemoteException, IOException {
    uploadApkStream(stagingUri, apkFile);
  }

  public Uri getApkStagingUri() {
    Bundle result = callProvider(
        "acquire_apk_staging_uri",
        null);

    return Uri.parse(result.getString(
        "apk_staging_uri"));
  }

  public void uploadApkStream(Uri stagingUri, File apkFile)
      throws RemoteException, IOException {
    openApkStream(stagingUri, apkFile);
  }

  public int install(
      Uri apkStagingUri,
      BundleBuilder options,
      IntentSender onFinished) {
    // The options are copied before the staging URI and completion callback are added, so the
    // builder's own bundle is left unchanged.
    Bundle params = new Bundle(options.build());
    params.putString(
        "apk_staging_uri",
        apkStagingUri.toString());
    params.putParcelable(
        "completion_callback",
        onFinished);

    Bundle result = callProvider(
        "install",
        params);

    // Returns -1 when the reply has no session_id.
    return result.getInt(
        "session_id",
        -1);
  }

  /**
   * Stages the APK file and installs it with the legacy call, for the developer installer screen.
   * The future holds the result (its error_code) or the failure; the caller's package name is
   * not part of that call.
   */
  public ListenableFuture<Bundle> install(String apkPath, String callerPackage) {
    // The three provider calls run in order: staging URI, upload, then install_legacy. Any
    // throwable from them, including checked ones rethrown through sneakyThrow, becomes the
    // returned future, which is already complete, so nothing runs in the background.
    try {
      Uri apkStagingUri = getApkStagingUri();
      uploadApk(apkStagingUri, new File(apkPath));
      Bundle params = new Bundle();
      params.putString("apk_staging_uri", apkStagingUri.toString());
      return Futures.immediateFuture(callProvider("install_legacy", params));
    } catch (Throwable thrown) {
      return Futures.immediateFailedFuture(thrown);
    }
  }

  @Deprecated
  public int installLegacy(Uri apkStagingUri, byte[] signature) {
    Bundle params = new Bundle();
    params.putString(
        "apk_staging_uri",
        apkStagingUri.toString());
    // A null signature leaves ozone_signature out of the request entirely.
    if (signature != null) {
      params.putByteArray(
          "ozone_signature",
          signature);
    }

    Bundle result = callProvider(
        "install_legacy",
        params);

    // Returns -10001 when the reply has no error_code.
    return result.getInt(
        "error_code",
        -10001);
  }

  public int installV2(
      InstallRequest installRequest,
      IntentSender onFinished) {
    Bundle params = new Bundle();
    // The request is converted with InstallRequestBundler and nested under install_request rather
    // than flattened into params.
    Bundle bundledInstallRequest =
        InstallRequestBundler.toBundle(installRequest);
    params.putBundle(
        "install_request",
        bundledInstallRequest);
    params.putParcelable(
        "completion_callback",
        onFinished);

    Bundle result = callProvider(
        "install_v2",
        params);

    // Returns -1 when the reply has no session_id.
    return result.getInt(
        "session_id",
        -1);
  }

  public void delete(String packageName, IntentSender onFinished) {
    Bundle params = new Bundle();
    params.putString(
        "package_name",
        packageName);
    params.putParcelable(
        "completion_callback",
        onFinished);

    // The reply is ignored, but an error it carries still throws from callProvider.
    callProvider(
        "delete",
        params);
  }

  @Deprecated
  public int deleteLegacy(String packageName) {
    Bundle params = new Bundle();
    params.putString(
        "package_name",
        packageName);

    Bundle result = callProvider(
        "delete_legacy",
        params);

    // Returns -10001 when the reply has no error_code.
    return result.getInt(
        "error_code",
        -10001);
  }

  public void deleteV2(
      UninstallRequest uninstallRequest,
      IntentSender onFinished) {
    Bundle params = new Bundle();
    // The request is nested under delete_request, and as with delete, only an error in the reply
    // reaches the caller.
    Bundle bundledUninstallRequest =
        UninstallRequestBundler.toBundle(uninstallRequest);
    params.putBundle(
        "delete_request",
        bundledUninstallRequest);
    params.putParcelable(
        "completion_callback",
        onFinished);

    callProvider(
        "delete_v2",
        params);
  }

  public void setPackageState(String packageName, int packageState) {
    Bundle params = new Bundle();
    params.putString(
        "package_name",
        packageName);
    params.putInt(
        "state",
        packageState);

    callProvider(
        "set_package_state",
        params);
  }

  public void setMultiPackageState(
      ArrayList<String> packageNameList,
      ArrayList<Integer> packageStateList) {
    Bundle params = new Bundle();
    // The two lists are sent as separate arrays, with no check here on their sizes.
    params.putStringArrayList(
        "package_names",
        packageNameList);
    params.putIntegerArrayList(
        "states",
        packageStateList);

    callProvider(
        "set_multi_package_state",
        params);
  }

  public int getProcessPriority(String packageName) {
    Bundle params = new Bundle();
    params.putString(
        "package_name",
        packageName);

    Bundle result = callProvider(
        "get_process_priority",
        params);

    // Returns 1000 when the reply has no priority value.
    return result.getInt(
        "priority",
        1000);
  }

  public void setInstallerConfig(InstallerConfig installerConfig) {
    Bundle params = new Bundle();
    // Each of the ten switches is sent under its own key as an int, 1 for true and 0 for false.
    params.putInt(
        "oculus_kill_switch_state",
        installerConfig.oculusKillSwitch ? 1 : 0);
    params.putInt(
        "crash_report_switch_state",
        installerConfig.crashReportSwitch ? 1 : 0);
    params.putInt(
        "app_details_switch_state",
        installerConfig.appDetailsSwitch ? 1 : 0);
    params.putInt(
        "api_kill_switch_state",
        installerConfig.apiKillSwitch ? 1 : 0);
    params.putInt(
        "enforce_min_target_sdk_state",
        installerConfig.enforceMinTargetSdk ? 1 : 0);
    params.putInt(
        "allow_manifest_lite_usage",
        installerConfig.allowManifestLite ? 1 : 0);
    params.putInt(
        "oculus_enforce_gear_vr_capability_state",
        installerConfig.oculusEnforceGearVr ? 1 : 0);
    params.putInt(
        "oculus_vr_sig_verifier_kill_switch_state",
        installerConfig.oculusVrSigVerifier ? 1 : 0);
    params.putInt(
        "zip_compat_kill_switch_state",
        installerConfig.zipCompatKillSwitch ? 1 : 0);
    params.putInt(
        "oculus_store_esig_check_kill_switch_state",
        installerConfig.oculusStoreEsigCheck ? 1 : 0);
    callProvider(
        "installer_config_set",
        params);
  }

  public void setPreloadsSystemAppsPackageInstaller() {
    // Sends an empty Bundle rather than null as the parameters.
    callProvider(
        "set_preloads_system_apps_package_installer",
        new Bundle());
  }

  /**
   * The reply is checked with InstallerContract.getError while the client is still held, and the
   * finally block releases the client whether the call returns, throws or carries an error.
   */
  private Bundle callProvider(String method, Bundle params) {
    try {
      final Bundle result;
      ContentProviderClient client = acquireProvider();
      try {
        result = client.call(method, null, params);
        Throwable error = InstallerContract.getError(result);
        if (error != null) {
          // An error carried by the reply is rethrown as is, so callers see the exception type the
          // installer sent back.
          throw error;
        }
      } finally {
        client.release();
      }
      return result;
    } catch (Throwable thrown) {
      // sneakyThrow never returns. Its RuntimeException return type lets this line use throw, so
      // the compiler sees the path end here while the original throwable, checked or not,
      // propagates unchanged.
      throw sneakyThrow(thrown);
    }
  }

  private void openApkStream(Uri uri, File apkFile)
      throws RemoteException, IOException {
    // in starts as null so the finally block can close it even when opening the file fails.
    // Closeables.close with true logs and swallows an IOException on close, so a close failure
    // never replaces an exception from the copy.
    FileInputStream in = null;
    try {
      in = new FileInputStream(apkFile);
      streamToStaging(uri, in);
    } finally {
      Closeables.close(in, true);
    }
  }

  private void streamToStaging(Uri uri, FileInputStream in)
      throws RemoteException, IOException {
    FileOutputStream outputStream = null;
    // Acquired before the try, so if acquiring throws there is nothing to release; once it is
    // acquired, the finally block always releases it.
    ContentProviderClient client = acquireProvider();
    ParcelFileDescriptor descriptor = null;
    try {
      // The file is opened read-write through the provider, and the APK bytes are copied straight
      // into the descriptor's file.
      descriptor = client.openFile(uri, "rw");
      outputStream =
          new FileOutputStream(descriptor.getFileDescriptor());
      ByteStreams.copy(in, outputStream);
    } finally {
      // Closes run in reverse order of opening: the output stream, then the descriptor, then the
      // client that opened it. Each close swallows IOException, so all three run.
      Closeables.close(outputStream, true);
      Closeables.close(descriptor, true);
      client.release();
    }
  }

  private ContentProviderClient acquireProvider() {
    ContentProviderClient client =
        contentResolver.acquireUnstableContentProviderClient(
            providerUri);
    // acquireUnstableContentProviderClient returns null when no provider matches the URI, and the
    // exception then carries a description of the installer package's state.
    if (client == null) {
      // Always checks the installer package from SdkConstants, not a package derived from the
      // authority.
      String providerStatusDescription = describeProviderState(
          SdkConstants.INSTALLER_PACKAGE,
          authority);
      throw new IllegalStateException(
          "Failed to acquire provider: " +
              providerUri +
              " (" +
              providerStatusDescription +
              ")");
    }
    return client;
  }

  /**
   * Checks run from coarse to fine and stop at the first problem: package missing, package
   * disabled, authority not listed among its providers, provider disabled. If none applies, it
   * reports both as present and enabled. Example: an installed but disabled package gives "Package
   * <name> is disabled." without looking at any providers.
   */
  private String describeProviderState(
      String packageName,
      String providerAuthority) {
    try {
      PackageInfo packageInfo =
          packageManager.getPackageInfo(
              packageName,
              PackageManager.GET_PROVIDERS);
      if (!packageInfo.applicationInfo.enabled) {
        // A null Locale makes String.format apply no localization.
        return String.format(
            (Locale) null,
            "Package %s is disabled.",
            packageName);
      }

      ProviderInfo providerInfo = null;
      // providers is null when the package declares none, and the not-found message then follows.
      if (packageInfo.providers != null) {
        for (ProviderInfo info : packageInfo.providers) {
          if (info.authority.equals(providerAuthority)) {
            providerInfo = info;
            break;
          }
        }
      }
      if (providerInfo == null) {
        return String.format(
            (Locale) null,
            "Provider %s not found in package %s with version %d.",
            providerAuthority,
            packageName,
            packageInfo.versionCode);
      }

      if (!providerInfo.enabled) {
        return String.format(
            (Locale) null,
            "Provider %s is disabled in package %s",
            providerAuthority,
            packageName);
      }

      return String.format(
          (Locale) null,
          "Package %s is present and enabled; provider %s is present and "
              + "enabled.",
          packageName,
          providerAuthority);
    } catch (PackageManager.NameNotFoundException e) {
      return String.format(
          (Locale) null,
          "Package %s is not present",
          packageName);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
