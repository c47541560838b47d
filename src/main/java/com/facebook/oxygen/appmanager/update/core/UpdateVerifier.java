/*
 * Runs the verification stage of an update: it marks the update VERIFYING, runs a fixed sequence
 * of checks, and hands the update to UpdateInstaller.startInstall2 only if every check passes. The
 * order is a revision check for the UPDATE flow, then primary-apk verification plus control rules
 * for non-module scopes, then verification of every module file, then comparison with the
 * installed package and a disabled-package check. Each failing check ends the method after calling
 * either cancelUpdate, for a benign skip, or onInstallVersionFailed, for an error, on the
 * installer manager. The two file helpers copy apks into the sandbox, record the copied paths on
 * the update or module, and report their own verification failures.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.controlrules.UpdateControlRulesManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Iterator;

/**
 * Update verification logic.
 * <ol>
 *   <li> Performs apk verification of the downloaded files. </li>
 *   <li> Validates that update request matches the installed package data. </li>
 * </ol>
 */
public class UpdateVerifier {
  private InjectionContext injectionContext;

  public UpdateVerifier(InjectionContext injectionContext) {
    // All collaborators (clock, utils, installer manager, apk verifier, sandbox utils, package
    // manager, control rules) are looked up through this wrapped context.
    this.injectionContext = new InjectionContext(10, injectionContext);
  }

  /**
   * Lazily creates the shared instance under the class lock. When PooledInjectionContext.obtain
   * returns null, the current field value is returned unchanged.
   */
  public static final UpdateVerifier getInstance(InjectionContext injectionContext2, Object obj) {
    if (instance == null) {
      synchronized (UpdateVerifier.class) {
        PooledInjectionContext acquire = PooledInjectionContext.obtain(instance, injectionContext2);
        if (acquire != null) {
          try {
            instance = new UpdateVerifier(injectionContext2.getScopedInjector());
          } finally {
            acquire.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Declared volatile so that the unlocked check in getInstance sees a completely built instance
   * published by another thread.
   */
  private volatile static UpdateVerifier instance;
  void startVerification(UpdateInfo update) {
    DebugLogger.debug("VerificationStage", "startVerification: %s", update);

    if (update.isFinal()) {
      DebugLogger.debug("VerificationStage",
          "startVerification(): Skipped. Update %d is already in final state \"%s\".",
          update.getUpdateId(), update.getState());
      return;
    }
    // The update is moved to VERIFYING with the clock's current time before any check runs.
    // Failures below therefore start from this state.
    update.newEditor()
        .setStateAndTs(UpdateState.VERIFYING,
            ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injectionContext)).now())
        .commit();

    UpdateInfoContract.Flow flow = update.getFlow();
    // Only the UPDATE flow runs this check. Verification continues only when isOlderThanInstalled
    // returns true for the package and the update's revision. Otherwise the update fails with
    // UPDATE_OLDER_VERSION_NOT_INSTALLED, and the message shows the installed package next to the
    // requested revision.
    if (flow == UpdateInfoContract.Flow.UPDATE) {
      if (!((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
              injectionContext)).isOlderThanInstalled(
              update.getPackageName(), update.getRevision())) {
        String message = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).formatMessage(
            "Update request dropped for '%s' -> '%s'",
            ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                injectionContext)).describeInstalledPackage(update.getPackageName()),
            update.getRevision());

        ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
            injectionContext)).logMessage(
            "UPDATE_OLDER_VERSION_NOT_INSTALLED",
            ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                injectionContext)).describeUpdate(message, update));
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_OLDER_VERSION_NOT_INSTALLED",
            message);
        return;
      }
    }

    // The scope decides which checks apply. MODULE skips primary-apk verification and control
    // rules, and it later requires the package to be installed already.
    UpdateInfoContract.Scope scope =
        UpdateInstallerManager.getScope(update);

    // More checks for full installs and updates.
    if (scope != UpdateInfoContract.Scope.MODULE) {
      // Verify the primary downloaded file.
      ApkVerifier.VerificationResult vResult = verifyDownloadedFile(update);
      // A null result means no sandbox copy of the primary apk could be made; an unverified result
      // has already been reported by the helper. The generic UPDATE_EXPECTED_FINAL_STATE failure
      // is sent only if the update is still not final, so the helper's own report is not followed
      // by a second one.
      if (vResult == null || !vResult.verified) {
        if (!update.isFinal()) {
          String errorMsg = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
              BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).describeUpdate(
              "Expected final state. ", update);
          ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
              injectionContext)).logMessage(
              "UPDATE_EXPECTED_FINAL_STATE",
              errorMsg);
          ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
              injectionContext)).onInstallVersionFailed(
              update,
              "UPDATE_EXPECTED_FINAL_STATE",
              errorMsg);
        }
        return;
      }

      // Control rules apply only to the UPDATE flow. They are checked against the package info
      // parsed from the verified apk, the manifest metadata from the snapshot (an empty map if
      // none is stored) and any stored rule override. A rule mismatch cancels the update rather
      // than failing it.
      if (flow == UpdateInfoContract.Flow.UPDATE &&
              !((UpdateControlRulesManager) ServiceLocator.getInstance(8,
                  BindingIds.BindingKeys.UPDATE_CONTROL_RULES_MANAGER,
                  injectionContext)).checkUpdateRules(
                  update.getPackageName(),
                  vResult.packageInfo,
                  update.getSnapshot().getManifestMetadata(ImmutableMap.of(),
                                                (ErrorLogger) ServiceLocator.getInstance(7,
                                                    BindingIds.BindingKeys.ERROR_LOGGER,
                                                    injectionContext)),
                  update.getSnapshot().getUpdateRulesOverride((ErrorLogger) ServiceLocator.getInstance(7,
                      BindingIds.BindingKeys.ERROR_LOGGER, injectionContext)))) {
        String installedApp = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).describeInstalledPackage(
            update.getPackageName());
        String message = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).formatMessage(
            "Builds don't pass control rules. Skipping update for %s: '%s' -> '%d'",
            update.getPackageName(), installedApp, update.getRevision());
        DebugLogger.debug("VerificationStage", "%s, update: %s", message, update);
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).cancelUpdate(update, message);
        return;
      }
    }

    // Module files are verified for every scope, including full installs, after the primary apk
    // has passed. The same not-yet-final guard as above keeps verifyFiles' own reports from being
    // duplicated.
    if (!verifyFiles(update)) {
      if (!update.isFinal()) {
        String errorMsg = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).describeUpdate(
            "Expected final state. ", update);
        ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
            injectionContext)).logMessage(
            "UPDATE_EXPECTED_FINAL_STATE",
            errorMsg);
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_EXPECTED_FINAL_STATE",
            errorMsg);
      }
      return;
    }

    // Check if the update is not the same as installed or older version.
    PackageInfo installed = null;
    // A NameNotFoundException leaves installed null, which the branch below treats as "package not
    // installed".
    try {
      installed = ((PackageManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.PACKAGE_MANAGER,
          injectionContext)).getPackageInfo(update.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException ignore) { }
    // When the package is installed, module updates must match its version and full updates must
    // be strictly newer. When the package is not installed, a module update is cancelled because
    // there is no base package, while a full install goes straight on to the installer.
    if (installed != null) {
      if (scope == UpdateInfoContract.Scope.MODULE) {
        if (!checkInstalledVersion(update, installed)) {
          if (!update.isFinal()) {
            String errorMsg = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
                BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).describeUpdate(
                "Expected final state. ", update);
            ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                injectionContext)).logMessage(
                "UPDATE_EXPECTED_FINAL_STATE",
                errorMsg);
            ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                injectionContext)).onInstallVersionFailed(
                update,
                "UPDATE_EXPECTED_FINAL_STATE",
                errorMsg);
          }
          return;
        }
      } else {
        // The release hash is read with a null default, so isHashMatching may receive null when
        // the snapshot stores no hash.
        String hash = update.getSnapshot().getReleaseFileHash(null);
        // The revision is compared as a version code. For example, revision 100 against installed
        // 100 is cancelled as same or newer, while revision 101 against 100 goes on to the hash
        // check. That check cancels the update when the hash matches the installed versionName.
        if (update.getRevision() <= installed.versionCode) {
          ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
              injectionContext)).cancelUpdate(update, "Same or newer version was installed.");
          return;
        } else if (((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                injectionContext)).isHashMatching(
                update.getPackageName(), hash, installed.versionName)) {
          ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
              injectionContext)).cancelUpdate(update, "Same version name was installed.");
          return;
        }
      }
      // Runs for both scopes once the version checks pass. A disabled package turns into an
      // UPDATE_APP_DISABLED failure, not a cancellation.
      if (((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
          injectionContext)).isPackageDisabled(update.getPackageName())) {
        String installedApp = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).describeInstalledPackage(
            update.getPackageName());
        String message = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)).formatMessage(
            "Installed version is disabled or missing. Skipping update for %s: '%s' -> '%d'",
            update.getPackageName(), installedApp, update.getRevision());
        DebugLogger.debug("VerificationStage", "%s, update: %s", message, update);
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_APP_DISABLED",
            message);
        return;
      }
    } else if (scope == UpdateInfoContract.Scope.MODULE) {
      // This is a module update and the whole package is not installed. Ignore.
      ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
          injectionContext)).cancelUpdate(
          update,
          ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
              injectionContext)).formatMessage(
              "Package is not installed. Skipping module update for (%s, %d)",
              update.getPackageName(), update.getRevision()));
      return;
    }

    ((UpdateInstaller) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER,
        injectionContext)).startInstall2(update);
  }

  /**
   * Verifies the primary downloaded apk of the update and stores its file path.
   *
   * @return the verification result, or null if no file is available
   */
  private ApkVerifier.VerificationResult verifyDownloadedFile(UpdateInfo update) {
    // The value stored as the local apk file is handed to the sandbox utility, which returns the
    // file to verify, or null when no copy is available.
    String appSha256 = update.getSnapshot().getLocalApkFile(null);
    File file = ((SandboxUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.SANDBOX_UTILS,
        injectionContext)).copyUpdateApkToSandbox(update, appSha256);
    // A missing copy returns null without reporting anything here; startVerification then raises
    // the generic failure.
    if (file == null) {
      return null;
    }
    // The sandboxed-file entry is cleared and the copied file's absolute path is stored as the
    // local apk file. Later stages then use the sandbox copy.
    update.newEditor()
        .setSandboxedLocalFile(null)
        .setLocalApkFile(file.getAbsolutePath())
        .commit();

    ApkVerifier.VerificationResult vResult =
        ((ApkVerifier) ServiceLocator.getInstance(2, BindingIds.BindingKeys.APK_VERIFIER,
            injectionContext)).verifyPrimaryApk(file, update);

    // A failed verification is logged and reported with the verifier's own code and message. The
    // result is still returned so the caller can stop.
    if (!vResult.verified) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
          injectionContext)).logMessage(
          vResult.code,
          ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
              injectionContext)).describeUpdate(vResult.message, update));
      ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
          injectionContext)).onInstallVersionFailed(update, vResult.code, vResult.message);
    }
    return vResult;
  }

  /**
   * Verifies all the module files of the given update and stores their file paths.
   *
   * @return true - if files are OK and can be installed
   */
  private boolean verifyFiles(UpdateInfo update) {
    // The sandbox directory is created before any module is copied into it; every module copy
    // targets this directory.
    File sandboxDir = ((SandboxUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.SANDBOX_UTILS,
        injectionContext)).getSandboxDir();
    sandboxDir.mkdirs();

    // Each event of the update is treated as an UpdateModuleInfo and verified in turn. An empty
    // event list makes the method return true.
    Iterator iterator = update.getEvents().iterator();
    while (iterator.hasNext()) {
      UpdateModuleInfo module = (UpdateModuleInfo) iterator.next();
      String fileSha256 = module.getExtras().getLocalApkFile(null);
      File effectiveFile = ((SandboxUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.SANDBOX_UTILS,
          injectionContext)).copyModuleApkToSandbox(
          update,
          module,
          sandboxDir,
          fileSha256);
      // A module without a copy ends the loop with false and no report; the caller reports the
      // generic failure.
      if (effectiveFile == null) {
        return false;
      }

      ApkVerifier.VerificationResult vResult;
      // Any Throwable from verification, or from saving the path, is reported as
      // UPDATE_APK_VERIFICATION_FAILED. The module's path is saved as soon as verifyModuleApk
      // returns, before its verified flag is checked.
      try {
        vResult = ((ApkVerifier) ServiceLocator.getInstance(2, BindingIds.BindingKeys.APK_VERIFIER,
            injectionContext)).verifyModuleApk(
            effectiveFile,
            update,
            module);
        module.edit().setLocalApkFile(effectiveFile.getAbsolutePath()).save();
      } catch (Throwable t) {
        String message = ((UpdateManagerUtils) ServiceLocator.getInstance(5,
            BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext))
            .describeUpdate(t.toString(), update, module);
        ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
            injectionContext)).logError(
            "UPDATE_APK_VERIFICATION_FAILED",
            t,
            message);
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            "UPDATE_APK_VERIFICATION_FAILED",
            message);
        return false;
      }

      // The first unverified module stops the loop. Modules verified before it keep their saved
      // paths.
      if (!vResult.verified) {
        ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
            injectionContext)).logMessage(
            vResult.code,
            ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                injectionContext)).describeUpdate(vResult.message, update, module));
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).onInstallVersionFailed(
            update,
            vResult.code,
            vResult.message);
        return false;
      }
    }

    return true;
  }

  /**
   * Version check for module-scope updates of an installed package. Only the INSTALL flow is
   * supported, and it needs an exact match: revision 42 against installed versionCode 42 passes,
   * while 43 is cancelled. Any other flow is cancelled as unsupported, and false is returned in
   * every cancelling case.
   */
  private boolean checkInstalledVersion(UpdateInfo update, PackageInfo installed) {
    Flow flow = update.getFlow();
    // If it's an INSTALL then ensure the installed app is the same version.
    if (flow == Flow.INSTALL) {
      if (update.getRevision() != installed.versionCode) {
        ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
            injectionContext)).cancelUpdate(update, "Different version is installed.");
        return false;
      }
      return true;
    } else {
      ((UpdateInstallerManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
          injectionContext)).cancelUpdate(
          update,
          ((UpdateManagerUtils) ServiceLocator.getInstance(5, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
              injectionContext)).formatMessage(
              "Unsupported flow for module scope install verification (%s).",
              flow.name()));
      return false;
    }
  }
}
