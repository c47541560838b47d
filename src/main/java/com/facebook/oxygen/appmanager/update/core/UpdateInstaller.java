/*
 * Takes an update that has been downloaded and hands its APK to one of several installer back
 * ends, then records whether the install took effect. startInstall2 marks the update INSTALLING,
 * resolves and saves which installer API to use, runs the restricted-mode check, and dispatches to
 * the matching installVia method. Each path reports its outcome to handleInstallResult, either
 * right away when a step throws or later through a callback, a broadcast PendingIntent, or
 * onInstallComplete3 and onMyPackageReplaced2. handleInstallResult acts only while the update is
 * still INSTALLING, and it checks the result code against the success code of the saved API and
 * against the installed version code. All collaborators are looked up on demand through
 * ServiceLocator with the wrapped injector.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.Base64;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.firstparty.signatures.FirstPartySigners;
import com.facebook.oxygen.appmanager.installer.InstallerRestrictedModeClient;
import com.facebook.oxygen.appmanager.installer.module.DefaultInstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.BundleBuilder;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerService;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenModule;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFormatter;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeModule;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallModuleInfo;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallParams;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallRequest;
import com.facebook.oxygen.sdk.app.install.client.SdkAppClient;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Installs downloaded app updates through the configured installer API.
 */
public class UpdateInstaller {
  /**
   * Shared instance built lazily by getInstance; volatile so the reference set inside the
   * synchronized block is visible to threads that read it without locking.
   */
  private static volatile UpdateInstaller instance;
  /**
   * Log tag passed to every DebugLogger call in this class.
   */
  final static Class<?> TAG = UpdateInstaller.class;
  /**
   * Wrapped injector that every ServiceLocator lookup in this class resolves against; set once in
   * the constructor.
   */
  InjectionContext injector;

  /**
   * The unlocked null check is the fast path once an instance exists. The second parameter is
   * ignored.
   */
  public static final UpdateInstaller getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (UpdateInstaller.class) {
        // The instance is built only while a pooled injection scope is held; if obtain yields
        // null, nothing is built here and the field is returned as it stands.
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            // Builds from the application-level injector rather than the caller's injector, so the
            // shared instance holds on to nothing from the caller's scope.
            instance = new UpdateInstaller(applicationInjector);
          } finally {
            // Released in finally so the pooled scope is returned even if construction throws.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateInstaller(InjectionContext injector) {
    // Wraps the given injector in a new InjectionContext; every lookup in this class goes through
    // this wrapped context.
    this.injector = new InjectionContext(17, injector);
  }

  /**
   * Starts an async external installation process for the given update.
   */
  void startInstall2(UpdateInfo info) {
    // Entry point of the install flow. Callers fire and forget it, and the outcome later reaches
    // handleInstallResult or UpdateInstallerManager.
    DebugLogger.debug(TAG, "startInstall: %s", info);
  
    // A final update is left untouched, so calling this again on a finished update does not
    // restart it or overwrite its state.
    if (info.isFinal()) {
      DebugLogger.debug(
          TAG,
          "startInstall(): Skipped. Update %d is already in final state \"%s\".",
          info.getUpdateId(),
          info.getState());
      return;
    }
  
    // Mark the update as installing before handing it over to the installer.
    info  .newEditor()
       .setStateAndTs(UpdateState.INSTALLING,
         ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
       .commit();
  
    // The INSTALLING state has to be committed before dispatch, because handleInstallResult
    // ignores any result for an update that is not INSTALLING. A synchronous failure inside a
    // dispatch method would otherwise be dropped.
    UseInstallerApi installerApi = getInstallerApi(info);
  
    if (shouldBlockInstall(info, installerApi)) {
      return;
    }
  
    if (installerApi == UseInstallerApi.SERVICE) {
      installViaService(info);
    } else if (installerApi == UseInstallerApi.PROVIDER_LEGACY) {
      installViaLegacyProvider(info);
    } else if (installerApi == UseInstallerApi.PROVIDER) {
      installViaProvider(
           ((InstallerClient) ServiceLocator.getInstance(6, BindingIds.BindingKeys.INSTALLER_CLIENT, injector)),
          info);
    } else if (installerApi == UseInstallerApi.PROVIDER_V2) {
      installViaProviderV2(
           ((InstallerClient) ServiceLocator.getInstance(6, BindingIds.BindingKeys.INSTALLER_CLIENT, injector)),
          info);
    } else if (installerApi == UseInstallerApi.TRITIUM) {
      installViaTritium(info);
    } else if (installerApi == UseInstallerApi.DEVICEOWNER) {
      installViaProviderV2(
           ((DefaultInstallerClient) ServiceLocator.getInstance(9, BindingIds.BindingKeys.DEVICE_OWNER_INSTALLER_CLIENT, injector)),
          info);
    } else {
       ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(
              info, "UPDATE_INVALID_INSTALLER_API", installerApi.name());
    }
  }

  /**
   * Returns the API stored on the update. When none is stored yet, it detects one and commits it,
   * so handleInstallResult and onMyPackageReplaced2 read the same API back from the snapshot when
   * they pick the success code.
   */
  private UseInstallerApi getInstallerApi(UpdateInfo info) {
    UseInstallerApi installerApi = info.getSnapshot().getInstallerApi((UseInstallerApi) null);
  
    if (installerApi == null) {
      installerApi =  ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).detectInstallerApi();
      info.newEditor().setInstallerApi(installerApi).commit();
    }
  
    return installerApi;
  }

  /**
   * Checks preconditions.
   *
   * Blocks installs of apps other than first party AppManager/Installer in restricted mode,
   * and asks the installer to allow first party installs.
   *
   * @return false, if the install flow can proceed. true, if installation must be skipped.
   */
  private boolean shouldBlockInstall(UpdateInfo info, UseInstallerApi installerApi) {
    final String packageName = info.getPackageName();
    final String signer = info.getSnapshot().getReleaseSignature(null);
  
    // A package counts as first party only when both its name and its release signature match. For
    // example, INSTALLER_PACKAGE signed with any other signer is treated like a third-party app.
    final boolean isAppManagerInFirstParty = SdkConstants.APP_MANAGER_PACKAGE.equals(packageName)
        && FirstPartySigners.FIRST_PARTY_SIGNATURE.equals(signer);
    final boolean isInstallerInFirstParty = SdkConstants.INSTALLER_PACKAGE.equals(packageName)
        && FirstPartySigners.FIRST_PARTY_SIGNATURE.equals(signer);
    final boolean isFirstParty = isAppManagerInFirstParty || isInstallerInFirstParty;
  
    // First-party updates skip both checks below and always proceed.
    if (!isFirstParty) {
      if (((RestrictedModeController) ServiceLocator.getInstance(2, RestrictedModeModule.RestrictedModeIds.controllerId, injector))
          .isRestricted()) {
         ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
            .logMessage(
                "UPDATE_RESTRICTED_MODE",
                 ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .describeUpdate(
                        "Attempted to install an app while AppManager is in restricted mode.", info));
         ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
            .onInstallVersionFailed(
                info,
                "UPDATE_RESTRICTED_MODE",
                "Attempted to install an app while AppManager is in restricted mode.");
        // The failure has already been reported to UpdateInstallerManager, so the caller only has
        // to stop.
        return true;
      }
  
      // Ask the installer to allow first party app installs. Skipped for tritium.
      if (installerApi != UseInstallerApi.TRITIUM) {
        try {
          ((InstallerRestrictedModeClient) ServiceLocator.getInstance(3, BindingIds.BindingKeys.INSTALLER_RESTRICTED_MODE_CLIENT_ID, injector))
              .allowFirstParty();
        } catch (Throwable e) {
          // Not a critical error: only logged, the install proceeds.
           ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .logError(
                  "UPDATE_INSTALLER_RESTRICTED_MODE",
                  e,
                   ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                      .describeInstallerUpdate(
                          "Failed to request installer to allow first party app installs.", info));
        }
      }
    }
  
    // No problems detected. Can proceed with install.
    return false;
  }

  /**
   * Hands the installer service a file path rather than a stream, which is why the file and its
   * parent directories are opened up first. The result arrives later through InstallerCallback.
   */
  @SuppressLint("DeprecatedMethod")
  private void installViaService(UpdateInfo info) {
    String apkFilePath = info.getSnapshot().getLocalApkFile(null);
  
    if (StringUtils.isEmpty((CharSequence) apkFilePath)) {
      reportMissingLocalApk(info);
      return;
    }
  
    // Runs before the install call because the installer service reads the APK from this path
    // itself.
    ensureFileAccessible(new File(apkFilePath));

    ListenableFuture<Bundle> installFuture =
        ((InstallerService) ServiceLocator.getInstance(4, BindingIds.BindingKeys.INSTALLER_SERVICE, injector)).install(apkFilePath, SdkConstants.INSTALLER_PACKAGE);
    // The callback runs on the serial task executor, so results from this path are processed one
    // at a time in that executor's order.
    Futures.addCallback(installFuture, new InstallerCallback(this, info), ((SerialTaskExecutor) ServiceLocator.getInstance(5, BindingIds.BindingKeys.SERIAL_TASK_EXECUTOR, injector)));
  }

  /**
   * Uploads the APK to a staging URI from the installer client, then installs it synchronously.
   * Success here is result code 1, as handleInstallResult expects for PROVIDER_LEGACY.
   */
  @SuppressLint({"DeprecatedMethod", 
      "CatchGeneralException"}) 
  // Any exception would result in an error status
  private void installViaLegacyProvider(UpdateInfo info) {
    String apkFilePath = info.getSnapshot().getLocalApkFile(null);
  
    if (StringUtils.isEmpty((CharSequence) apkFilePath)) {
      reportMissingLocalApk(info);
      return;
    }
  
    File apkFile = new File(apkFilePath);
    byte[] signature = getSignatureBytes(info);
  
    // Generic failure code
    int result = -10001;
    // Stays null when the installer returns normally; then handleInstallResult judges only the
    // returned code.
    Throwable error = null;
  
    // All three calls share one staging URI, so the upload must finish before installLegacy is
    // asked to install from it.
    try {
      Uri stagingUri =  ((InstallerClient) ServiceLocator.getInstance(6, BindingIds.BindingKeys.INSTALLER_CLIENT, injector)).getApkStagingUri();
       ((InstallerClient) ServiceLocator.getInstance(6, BindingIds.BindingKeys.INSTALLER_CLIENT, injector)).uploadApkStream(stagingUri, apkFile);
      result =  ((InstallerClient) ServiceLocator.getInstance(6, BindingIds.BindingKeys.INSTALLER_CLIENT, injector)).installLegacy(stagingUri, signature);
    } catch (Throwable t) {
      error = t;
  
      // A dead installer process while installing the installer itself is treated as success.
      if (SdkConstants.INSTALLER_PACKAGE.equals(info.getPackageName())
          && t instanceof DeadObjectException) {
        // This path reports success directly and skips handleInstallResult, so neither the
        // INSTALLING guard nor the version-code check runs for it.
        DebugLogger.debug(TAG, error, "Assuming installer success: %s", info);
         ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionSuccess(info);
        return;
      }
    }
  
    // Reached with the installer's own code on a normal return, or with -10001 and the caught
    // error when a step threw.
    handleInstallResult(info, result, null, error);
  }

  /**
   * Uploads the APK through the SDK client under an eligibility token, then queues the install on
   * the background executor. Any exception up to the queueing step fails the update with -10001.
   * Later results come through TritiumInstallCallback.
   */
  @SuppressLint("CatchGeneralException")
  private void installViaTritium(final UpdateInfo info) {
    String apkFilePath = info.getSnapshot().getLocalApkFile(null);
    if (StringUtils.isEmpty((CharSequence) apkFilePath)) {
      reportMissingLocalApk(info);
      return;
    }
  
    File apkFile = new File(apkFilePath);
  
    try {
       SdkAppClient sdkClient =
          ((SdkAppClient) ServiceLocator.getInstance(7, BindingIds.BindingKeys.SDK_APP_CLIENT, injector));
  
      // Step 1: Load the eligibility token.
       EligibilityTokenStore tokenStore =
          ((EligibilityTokenStore) ServiceLocator.getInstance(8, EligibilityTokenModule.EligibilityTokenModuleIds.ELIGIBILITY_KEY_2, injector));
      // The same token is passed to upload, to InstallAppRunnable and to TritiumInstallCallback,
      // so all steps of one install share it.
      final EligibilityToken eligibilityToken = tokenStore.loadToken();
  
      // Step 2: Generate the unique callback id for the installation
      // Compound the id: [updateId]_[random]
      final String installId = info.getUpdateId()
          + "_" + ((SecureRandom) ServiceLocator.getInstance(10, BindingIds.BindingKeys.SECURE_RANDOM, injector)).nextLong();
      // Committed before the upload so the nonce is already stored when the callback for this
      // install id arrives. For example, update 42 with random value 7 gives the nonce "42_7".
      info.newEditor().setTritiumNonce(installId).commit();
  
      // Step 3: Create the remote URI to upload the apk.
      final Uri remoteApkUri = sdkClient.createUri(eligibilityToken.getToken(),
          info.getPackageName(),
          installId, "com.facebook.appmanager.UPDATE_CALLBACK");
  
      // Step 4: Upload the apk.
      sdkClient.upload(eligibilityToken.getToken(), remoteApkUri, apkFile);
  
      // Step 5: Enqueue the installation.
      final String signatureBase64 = info.getSnapshot().getReleaseOzoneSignature(null);
      // The value sent to the installer is either the SHA-256 of the APK file or the hex form of
      // the decoded release signature.
      final String apkHash;
  
      // With no release signature stored, the hash is computed from the file; otherwise the stored
      // signature bytes are used as is and the file is not read for hashing.
      if (StringUtils.isEmpty((CharSequence) signatureBase64)) {
        apkHash = HashUtil.sha256File(apkFile);
      } else {
        final byte[] apkSignature = Base64.decode(signatureBase64, Base64.DEFAULT);
        apkHash = HashUtil.toHex(apkSignature);
      }
  
      // InstallAppRunnable is given this future to complete from the background thread; the
      // outcome is read only through the callback registered below.
      final com.google.common.util.concurrent.SettableFuture finishInstallFuture = com.google.common.util.concurrent.SettableFuture.create();
  
       ((com.google.common.util.concurrent.ListeningExecutorService) ServiceLocator.getInstance(16, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injector)).execute(
          new InstallAppRunnable(
              this,
              sdkClient,
              eligibilityToken,
              remoteApkUri,
              apkHash,
              finishInstallFuture));
  
      // The callback runs on the serial task executor, the same one the service path uses.
      Futures.addCallback(finishInstallFuture,
          new TritiumInstallCallback(this, info, sdkClient, eligibilityToken),
           ((SerialTaskExecutor) ServiceLocator.getInstance(5, BindingIds.BindingKeys.SERIAL_TASK_EXECUTOR, injector)));
    } catch (Throwable error) {
      // Only failures before the runnable is queued are caught here. Failures inside the runnable
      // are delivered through finishInstallFuture.
      handleInstallResult(info, -10001, null, error);
    }
  }

  /**
   * Uploads a single APK to the client's staging URI and starts an install whose result is
   * broadcast to InstallerCallbackReceiver through a one-shot PendingIntent.
   */
  private void installViaProvider(InstallerClient client, UpdateInfo info) {
    String apkFilePath = info.getSnapshot().getLocalApkFile(null);
  
    if (StringUtils.isEmpty((CharSequence) apkFilePath)) {
      reportMissingLocalApk(info);
      return;
    }
  
    File apkFile = new File(apkFilePath);
    byte[] signature = getSignatureBytes(info);
  
    Intent intent = new Intent();
    intent.setClass(
         ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)),
        InstallerCallbackReceiver.class);
    intent.setAction("install");
    // The update id as a category makes each update's intent distinct under Intent.filterEquals,
    // which ignores extras. Without it, PendingIntents for different updates would resolve to the
    // same one.
    intent.addCategory(Long.toString(info.getUpdateId()));
    intent.putExtra("update_id", info.getUpdateId());
  
    // FLAG_ONE_SHOT lets the installer fire this broadcast only once.
    PendingIntent pendingIntent =
        SecurePendingIntent.newBuilder().internalScope()
            .setIntent(intent,  ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)).getClassLoader())
            .getBroadcast(
                 ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)),
                0,
                PendingIntent.FLAG_ONE_SHOT);
  
    BundleBuilder arguments = new BundleBuilder();
    arguments.setPackageName(info.getPackageName());
    arguments.setOzoneSignature(signature);
  
    // The full-APK hash signature is sent only when the release has one; the ozone signature is
    // always set, even when getSignatureBytes returned null.
    String fullApkSignature = info.getSnapshot().getReleaseFullApkSignature(null);
    if (fullApkSignature != null) {
      arguments.setFullApkHashSignature(PayloadParser.decodeBase64(fullApkSignature));
    }
  
    // Any failure while staging, uploading or requesting the install fails the update at once with
    // -10001; a normal return means the result will come through the broadcast.
    try {
      Uri stagingUri = client.getApkStagingUri();
      client.uploadApkStream(stagingUri, apkFile);
      client.install(stagingUri, arguments, pendingIntent.getIntentSender());
    } catch (Throwable t) {
      handleInstallResult(info, -10001, null, t);
    }
  }

  /**
   * Builds one install request for a session: a base APK unless the scope is MODULE, plus one
   * entry for each module in info.getEvents(). The result is broadcast to
   * InstallerCallbackReceiver, as in installViaProvider.
   */
  @SuppressLint("CatchGeneralException")
  private void installViaProviderV2(InstallerClient client, UpdateInfo info) {
    Intent intent = new Intent();
    intent.setClass(
         ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)),
        InstallerCallbackReceiver.class);
    intent.setAction("install");
    intent.addCategory(Long.toString(info.getUpdateId()));
    intent.putExtra("update_id", info.getUpdateId());
  
    PendingIntent pendingIntent =
        SecurePendingIntent.newBuilder().internalScope()
            .setIntent(intent,  ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)).getClassLoader())
            .getBroadcast(
                 ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)),
                0,
                PendingIntent.FLAG_ONE_SHOT);
  
    try {
      List<InstallModuleInfo> modules = new ArrayList<>();
  
      // One session id is acquired first and reused for every staging URI, so the base APK and all
      // modules belong to the same install session.
      long sessionId = client.acquireSessionId();
  
      Scope scope = UpdateInstallerManager.getScope(info);
      // For MODULE scope, no base APK is uploaded and only the module entries are sent.
      if (scope != Scope.MODULE) {
        String apkFilePath = info.getSnapshot().getLocalApkFile(null);
        if (StringUtils.isEmpty((CharSequence) apkFilePath)) {
          reportMissingLocalApk(info);
          return;
        }
        File apkFile = new File(apkFilePath);
  
        Uri stagingUri = client.getStagingUri(sessionId);
        client.uploadApk(stagingUri, apkFile);
  
        // The base APK is sent under the fixed module name "@base@".
        InstallModuleInfo baseModule = new InstallModuleInfo("@base@");
        baseModule.setUri(stagingUri);
        byte[] signature = getSignatureBytes(info);
        // The ozone signature is attached to the base module only when there are no extra modules;
        // the full hash signature, when present, is attached either way.
        if (signature != null && info.getEvents().isEmpty()) {
          baseModule.putSignature(InstallModuleInfo.SignatureType.OZONE, signature);
        }
        String fullApkSignature = info.getSnapshot().getReleaseFullApkSignature(null);
        if (fullApkSignature != null) {
          baseModule.putSignature(
              InstallModuleInfo.SignatureType.FULL_HASH,
              PayloadParser.decodeBase64(fullApkSignature));
        }
        modules.add(baseModule);
      }
  
      // Each module gets its own staging URI within the session and is uploaded before the next
      // one is handled.
      Iterator iterator = info.getEvents().iterator();
      while (iterator.hasNext()) {
        UpdateModuleInfo moduleInfo = (UpdateModuleInfo) iterator.next();
        String apkFilePath = moduleInfo.getExtras().getLocalApkFile(null);
        // A module without a local APK path fails the whole update and stops here, before
        // installV2 is called.
        if (apkFilePath == null) {
           ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .logMessage(
                  "UPDATE_INVALID_SANDBOX_URI",
                   ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                      .describeUpdate("Module sandboxed apk uri is not specified", info, moduleInfo));
           ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
              .onInstallVersionFailed(
                  info,
                  "UPDATE_INVALID_SANDBOX_URI",
                  "Module sandboxed apk uri is not specified");
          return;
        }
  
        File apkFile = new File(apkFilePath);
        Uri stagingUri = client.getStagingUri(sessionId);
        client.uploadApk(stagingUri, apkFile);
  
        InstallModuleInfo extraModule = new InstallModuleInfo(moduleInfo.getName());
        extraModule.setUri(stagingUri);
  
        String fullApkSignature = moduleInfo.getExtras().getReleaseFullApkSignature(null);
        if (fullApkSignature != null) {
          extraModule.putSignature(
              InstallModuleInfo.SignatureType.FULL_HASH,
              PayloadParser.decodeBase64(fullApkSignature));
        }
  
        modules.add(extraModule);
      }
  
      InstallParams params = new InstallParams();
      params.setPackageName(info.getPackageName());
  
      // Only MODULE-scope requests get the extra install flags.
      if (scope == Scope.MODULE) {
        applyModuleInstallFlags(params);
      }
  
      InstallRequest installRequest = new InstallRequest();
      installRequest.setInstallParams(params);
      installRequest.setModules(modules);
  
      // A normal return means the request was accepted; the install result arrives later through
      // the PendingIntent broadcast.
      client.installV2(installRequest, pendingIntent.getIntentSender());
    } catch (Throwable t) {
      handleInstallResult(info, -10001, null, t);
    }
  }

  /**
   * Adds the install flags used for module-only installs.
   */
  private static void applyModuleInstallFlags(InstallParams params) {
    // The flag values are ORed into whatever flags the params already carry, so flags set
    // elsewhere are kept.
    params.setInstallFlags(params.getInstallFlags() | 8192);
    // The second flag is added only on API level 24 and above.
    if (Build.VERSION.SDK_INT >= 24) {
      params.setInstallFlags(params.getInstallFlags() | 70368744177664L);
    }
  }

  /**
   * Returns the Base64-decoded ozone signature, or null when the release has none.
   */
  private static byte[] getSignatureBytes(UpdateInfo info) {
    String ozoneSignature = info.getSnapshot().getReleaseOzoneSignature(null);
    byte[] signature = null;
    if (ozoneSignature != null) {
      signature = Base64.decode(ozoneSignature, Base64.DEFAULT);
    }
    return signature;
  }

  /**
   * Shared failure report for each path whose update has no local APK path; it logs and then fails
   * the update under the same code, UPDATE_INVALID_SANDBOX_URI.
   */
  private void reportMissingLocalApk(UpdateInfo info) {
     ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logMessage(
        "UPDATE_INVALID_SANDBOX_URI",
         ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).describeUpdate("Local sandboxed apk uri is not specified", info));
     ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionFailed(
        info,
        "UPDATE_INVALID_SANDBOX_URI",
        "Local sandboxed apk uri is not specified");
  }

  /**
   * Called when the installer reports the install result; updates UpdateInfo state.
   */
  public void onInstallComplete3(UpdateInfo info, int result, String message) {
    DebugLogger.debug(
        TAG,
        "onInstallComplete(): id=%d, result=%d, %s",
        info.getUpdateId(),
        result,
        message);
  
    // Installer reports carry no Throwable, so the stored error is null and the decision rests on
    // the result code and the package check.
    handleInstallResult(info, result, message, null);
  }

  /**
   * Central result handler for every path. It stores the code, message and error on the update,
   * picks the success code from the stored API, and on apparent success confirms through
   * PackageManager that at least the expected revision is installed.
   */
  protected void handleInstallResult(
      UpdateInfo info,
      int result,
      String message,
      Throwable error) {
    // Skip if the update is no longer in the INSTALLING state.
    if (info.getState() != UpdateState.INSTALLING) {
      DebugLogger.debug(
          TAG,
          "onInstallComplete(): Skipping. Update %d changed its state \"%s\".",
          info.getUpdateId(),
          info.getState());
      return;
    }
  
    // The raw code and message are committed before the decision, so they stay on the update
    // whether it then fails or succeeds.
    info  .newEditor()
       .setInstallerErrorCode(result)
       .setInstallerErrorMessage(message)
       .recordThrowable(error)
       .commit();
  
    DebugLogger.debug(
        TAG,
        error,
        "onInstallComplete: result=%s, message=%s, %s",
        UpdateInfoFormatter.describeInstallerError(info),
        message,
        info);

    // Marks install as success/fail
    boolean failed;
    // Read back from the snapshot, which is the value getInstallerApi saved when the install
    // started.
    UseInstallerApi installerApi = info.getSnapshot().getInstallerApi((UseInstallerApi) null);
    if (installerApi == UseInstallerApi.PROVIDER
        || installerApi == UseInstallerApi.PROVIDER_V2
        || installerApi == UseInstallerApi.TRITIUM
        || installerApi == UseInstallerApi.DEVICEOWNER) {
      // These APIs use 0 for success; for example, -10001 from a caught exception counts as a
      // failure.
      failed = result != 0;
    } else if (installerApi == UseInstallerApi.SERVICE
        || installerApi == UseInstallerApi.PROVIDER_LEGACY) {
      // These APIs use 1 for success, so 0 from them is a failure.
      failed = result != 1;
    } else {
       ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logMessage(
          "UPDATE_INVALID_INSTALLER_API",
           ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).describeUpdate("api: " + installerApi, info));
      // An API outside the known set is logged and counts as a failure whatever the code.
      failed = true;
    }
  
    if (failed) {
      String errorMessage =  ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).formatMessage(
          "Failed to install %s, error: %s, message: %s",
          info.getPackageName(),
          UpdateInfoFormatter.describeInstallerError(info),
          message);
  
       ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logError(
          "UPDATE_OPERATION_FAILED",
          error,
           ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).describeUpdate(errorMessage, info));
  
       ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionFailed(
          info, "UPDATE_OPERATION_FAILED", errorMessage);
      return;
    }
  
    // Return error if packageManager disagrees about installed app state.
    try {
      // A reported success is not trusted alone; the installed package is looked up by name.
      PackageInfo packageInfo =
          ((PackageManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.PACKAGE_MANAGER, injector)).getPackageInfo(info.getPackageName(), 0);
  
      // For example, installed version code 100 against revision 101 fails as
      // UPDATE_INSTALL_NO_EFFECT, while 101 or higher passes.
      if (packageInfo.versionCode < info.getRevision()) {
        String errorMessage =
             ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).formatMessage(
                "Install had no effect. Older version is installed: %d, expected: %d",
                packageInfo.versionCode,
                info.getRevision());
         ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logMessage(
            "UPDATE_INSTALL_NO_EFFECT",
             ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).describeUpdate(errorMessage, info));
         ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionFailed(
            info, "UPDATE_INSTALL_NO_EFFECT", errorMessage);
        return;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package after a reported success fails under the same code as an older installed
      // version.
      String errorMessage =  ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).formatMessage(
          "Install didn't take effect. Nothing is installed.");
       ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logMessage(
          "UPDATE_INSTALL_NO_EFFECT",
           ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).describeUpdate(errorMessage, info));
       ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionFailed(
          info, "UPDATE_INSTALL_NO_EFFECT", errorMessage);
      return;
    }
  
    // Everything is fine. Set version as installed.
     ((UpdateInstallerManager) ServiceLocator.getInstance(15, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionSuccess(info);
  }

  /**
   * To be called by AppManager on onMyPackageReplaced broadcasts.
   * Completes the updates of this package that are in the {@link UpdateState#INSTALLING} state.
   */
  public void onMyPackageReplaced2() {
    // Handles updates of this app's own package: a pending install counts as finished once the new
    // package is in place, whatever result the installer may have sent.
    DebugLogger.debug(TAG, "onMyPackageReplaced()");
  
    PackageInfo app;
    // Own package info is needed to build the filter below; without it, the method logs and
    // returns without completing anything.
    try {
      app =
          ((PackageManager) ServiceLocator.getInstance(12, BindingIds.BindingKeys.PACKAGE_MANAGER, injector)).getPackageInfo(
            ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)).getPackageName(),
              0);
    } catch (PackageManager.NameNotFoundException e) {
       ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logError(
          "UPDATE_INVALID_PACKAGE_NAME",
          e,
          "Couldn't find self package.");
      return;
    }
  
    // Selects the stored updates that match InstallingVersionPredicate, which is built from this
    // app's package info.
    Iterable<UpdateInfo> infos =
         ((UpdateInfoStore) ServiceLocator.getInstance(13, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
            .filter(new InstallingVersionPredicate(this, app));
  
    // Complete the matching installs with the success code of their installer API.
    for (UpdateInfo info :  (infos)) {
      UseInstallerApi installerApi = info.getSnapshot().getInstallerApi((UseInstallerApi) null);
      // Gives each API the success code that handleInstallResult expects: 1 for SERVICE and
      // PROVIDER_LEGACY, 0 otherwise. For example, a PROVIDER update gets 0 and so goes on to the
      // version-code check.
      int successCode = (installerApi == UseInstallerApi.SERVICE
          || installerApi == UseInstallerApi.PROVIDER_LEGACY) ? 1 : 0;
      // The usual INSTALLING guard and version-code check still apply to each of these synthetic
      // successes.
      handleInstallResult(info, successCode, null, null);
    }
  }

  /**
   * Makes the file accessible to the external installer (only readable)
   */
  private void ensureFileAccessible(File file) {
    // Any IOException from resolving canonical paths is logged only; the install goes on, and the
    // installer may then fail to read the file.
    try {
      // make all ancestor dirs executable
      File filesDir = ((Context) ServiceLocator.getInstance(1, BindingIds.BindingKeys.CONTEXT, injector)).getFilesDir();
      // The parent of the files directory is the directory where the walk up from the APK stops,
      // and it is made executable itself first.
      File anchorDir = filesDir.getParentFile();
      anchorDir.setExecutable(true, /* ownerOnly */ false);
      // Paths are compared in canonical form, so symbolic links or relative parts do not hide the
      // point where the walk should stop.
      File anchor = anchorDir.getCanonicalFile();
      // Walks up from the APK's directory and stops just below the anchor. For example, with the
      // APK in files/updates/a.apk, the updates and files directories become executable by all
      // users.
      for (File curDir = file.getParentFile().getCanonicalFile(); !anchor.equals(curDir);
          curDir = curDir.getParentFile().getCanonicalFile()) {
        curDir.setExecutable(true, /* ownerOnly */ false);
      }
  
      // set worldReadable
      file.setWritable(false, /* ownerOnly */ false);
      // Write permission is first cleared for every user and then given back to the owner only, so
      // after the next call the file is readable by all and writable only by the owner.
      file.setWritable(true, /* ownerOnly */ true);
      file.setReadable(true, /* ownerOnly */ false);
    } catch (IOException e) {
       ((UpdateManagerUtils) ServiceLocator.getInstance(14, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).logMessage(
          "UPDATE_SET_DIR_EXECUTABLE",
          "Failed to make path accessible: " + file,
          e);
    }
  }
}
