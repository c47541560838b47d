/*
 * Carries a downloaded update from the download stage to the install queue.
 * startPostDownloadProcessing marks the update as post-processing and then, unless its scope is
 * MODULE, prepares the main file: an optional sandbox copy, then decompression or a hash check
 * chosen by binary type, then a JAR validity check. Next, each module file gets an optional
 * sandbox copy and a JAR check, and the update goes to InstallScheduler only after every step has
 * passed. State travels through the UpdateInfo and UpdateModuleInfo records, whose stored file
 * paths each step reads and rewrites, and the "appmanager_use_new_sandbox_method" flag sets both
 * where downloads are copied and where decompressed output goes.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.compression.Decompressor;
import com.facebook.oxygen.appmanager.update.util.ApkInspector;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.io.File;
import java.util.Iterator;

public class PostDownloadProcessor {
  private static final Class<?> logClass = PostDownloadProcessor.class;

  /**
   * Built by the constructor; the clock, flags, registries and managers are all resolved through
   * it at the point of use and never stored in fields.
   */
  private InjectionContext injector;

  /**
   * Lazily created shared instance; volatile so a thread that reads it non-null outside the lock
   * sees a fully built object.
   */
  private static volatile PostDownloadProcessor instance;
  /**
   * When no instance exists yet, builds one under the class lock from the application context's
   * scoped injector, and releases the pooled context in finally even if construction throws. If
   * obtain returns null nothing is built, and the current value of instance, which may still be
   * null, is returned.
   */
  public static final PostDownloadProcessor getInstance(InjectionContext onApplicationContext, Object ignore) {
    if (instance == null) {
      synchronized(PostDownloadProcessor.class){
        PooledInjectionContext injection = PooledInjectionContext.obtain(instance, onApplicationContext);
        if (injection != null) {
          try {
            InjectionContext scopedContext = onApplicationContext.getScopedInjector();
            instance = new PostDownloadProcessor(scopedContext);
          } finally {
            injection.release();
          }
        }
      }
    }
    return instance;
  }

  public PostDownloadProcessor(InjectionContext onApplicationContext) {
    // The getInstance path passes the scoped injector here, so all of this object's lookups go
    // through that scope.
    injector = new InjectionContext(10, onApplicationContext);
  }

  /**
   * Runs the whole pipeline for one update and ends either by queueing an install or by stopping.
   * Example: an update whose scope is not MODULE, with binary type FULL and two modules. Its state
   * becomes POST_DOWNLOAD_PROCESSING, the main file's hash and JAR validity are checked, and each
   * module is checked in turn before enqueueInstall2 runs. If the second module fails, the first
   * has already been rewritten but no install is queued.
   */
  void startPostDownloadProcessing(UpdateInfo updateInfo) {
    DebugLogger.debug(logClass, "startPostDownloadProcessing: %s", updateInfo);
    // An update already in a final state is left untouched, so a repeated call can't reopen a
    // finished update or change its state and timestamp.
    if (updateInfo.isFinal()) {
      DebugLogger.debug(
          logClass,
          "startPostDownloadProcessing(): Skipped. Update %d is already in final state \"%s\".",
          updateInfo.getUpdateId(),
          updateInfo.getState());
      return;
    }

    // Update the update's state to indicate that we've started post-processing.
    updateInfo
        .newEditor()
        .setStateAndTs(UpdateInfoContract.UpdateState.POST_DOWNLOAD_PROCESSING,
            ((com.facebook.common.time.Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
        .commit();

    // Module-scoped updates skip the processing of the update's own file.
    if ((UpdateInstallerManager.getScope(updateInfo) != UpdateInfoContract.Scope.MODULE)
        && !prepareSandboxedFile(updateInfo)) {
      // Processing just stops here and nothing is queued; prepareSandboxedFile does whatever
      // logging or reporting its failing step does.
      return;
    }

    // Process each module in the update.
    Iterator iterator = updateInfo.getEvents().iterator();
    while (iterator.hasNext()) {
      UpdateModuleInfo moduleInfo = (UpdateModuleInfo) iterator.next();
      // The first failing module ends the loop, so later modules are never sandboxed or checked.
      if (!processModule(updateInfo, moduleInfo)) {
        // Do not override the original cause if the call to processModule() has already moved the
        // update to a final state.
        if (!updateInfo.isFinal()) {
          ((UpdateInstallerManager)
                  ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
              .onInstallVersionFailed(
                  updateInfo,
                  "UPDATE_MODULE_POST_PROCESS_FAILED",
                  ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                      .describeUpdate("Can't process module after download.", updateInfo, moduleInfo));
        }
        // Returning skips the enqueue below, so reaching the end of the loop means every module
        // passed.
        return;
      }
    }

    ((InstallScheduler) ServiceLocator.getInstance(5, BindingIds.BindingKeys.INSTALL_SCHEDULER, injector)).enqueueInstall2(updateInfo);
  }

  // Sandboxes, decompresses or verifies the downloaded file and checks that the result is a valid APK.
  private boolean prepareSandboxedFile(UpdateInfo updateInfo) {
    // With the sandbox flag off this check passes without copying, and the download path is used
    // as it is.
    if (!sandboxDownloadedFile(updateInfo)) {
      return false;
    }
    // The sandboxed copy, when one was made, replaces the download that sandboxing deleted.
    String localFilePath = updateInfo.getSnapshot().getSandboxedLocalFile(
        updateInfo.getSnapshot().getDownloadLocalFile(null));
    // Null here means that neither a sandboxed path nor a download path was stored, which is
    // reported as an invalid downloaded file URI.
    if (localFilePath == null) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
          .logMessage(
              "UPDATE_INVALID_DOWNLOADED_FILE_URI",
              "Update %d doesn't contain local file path",
              new Object[]{Long.valueOf(updateInfo.getUpdateId())});
      ((UpdateInstallerManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(updateInfo, "UPDATE_INVALID_DOWNLOADED_FILE_URI", "Local file path is unknown");
      return false;
    }
    File downloadedFile = new File(localFilePath);
    // FULL is passed as the fallback, so an update with no stored binary type gets only the plain
    // hash check.
    UpdateInfoContract.BinaryType type =
        updateInfo.getSnapshot().getDownloadBinaryType(UpdateInfoContract.BinaryType.FULL);
    File apkFile;
    // COMPRESSED input yields a new decompressed file, and FULL input is returned unchanged once
    // its hash matches. Any other type is logged with its name and numeric value and fails the
    // update.
    switch (type) {
      case COMPRESSED:
        apkFile = decompressFile(updateInfo, downloadedFile);
        break;
      case FULL:
        apkFile = verifyFullFile(updateInfo, downloadedFile);
        break;
      default:
        {
          String message =
              ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                  .formatMessage(
                      "Binary type %s (%d) is unknown",
                      new Object[]{type.name(), Integer.valueOf(type.asInt())});
          ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .logMessage("UPDATE_UNKNOWN_BINARY_TYPE", message, new Object[0]);
          ((UpdateInstallerManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
              .onInstallVersionFailed(updateInfo, "UPDATE_UNKNOWN_BINARY_TYPE", message);
          return false;
        }
    }
    // A null file ends processing without another report here; any failure is recorded by the
    // helper that returned null.
    if (apkFile == null) {
      return false;
    }
    // The APK path is committed before the JAR check, so a file that then fails the check still
    // stays recorded on the update.
    updateInfo.newEditor().setLocalApkFile(apkFile.getAbsolutePath()).commit();
    // Whether the file is valid is decided by ApkFileManager.isValidJar; on failure, the reason
    // stored is ApkInspector's description of the file.
    if (!((ApkFileManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.APK_FILE_MANAGER, injector)).isValidJar(apkFile)) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(
              updateInfo,
              "UPDATE_INVALID_JAR_FILE",
              ((ApkInspector) ServiceLocator.getInstance(2, BindingIds.BindingKeys.APK_INSPECTOR_ID, injector))
                  .describeApk(apkFile));
      return false;
    }
    return true;
  }

  /**
   * Sandboxes one module file when the flag is on, stores the resulting path as the module's local
   * APK and checks that it is a valid JAR. A missing path is only logged before false is returned,
   * leaving the caller's isFinal check to report UPDATE_MODULE_POST_PROCESS_FAILED. An invalid JAR
   * is reported here directly as UPDATE_INVALID_JAR_FILE.
   */
  private boolean processModule(UpdateInfo updateInfo, UpdateModuleInfo moduleInfo) {
    DebugLogger.debug(logClass, "postDownloadProcessingForModule: %s", moduleInfo);
    if (!sandboxModuleFile(updateInfo, moduleInfo)) {
      return false;
    }
    // The sandboxed copy, when one was made, replaces the download that sandboxing deleted.
    String filePath = moduleInfo.getExtras().getSandboxedLocalFile(
        moduleInfo.getExtras().getDownloadLocalFile(null));
    if (filePath == null) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
          .logMessage(
              "UPDATE_INVALID_DOWNLOADED_FILE_URI",
              "Download %d, module %d doesn't contain local file path",
              new Object[]{Long.valueOf(updateInfo.getUpdateId()), Long.valueOf(moduleInfo.getModuleId())});
      return false;
    }
    // Module files are not decompressed or hash-checked here; the stored path points at the
    // download, or at its sandboxed copy, as it is.
    moduleInfo.edit().setLocalApkFile(filePath).save();
    File moduleFile = new File(filePath);
    if (!((ApkFileManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.APK_FILE_MANAGER, injector)).isValidJar(moduleFile)) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(
              updateInfo,
              "UPDATE_INVALID_JAR_FILE",
              ((ApkInspector) ServiceLocator.getInstance(2, BindingIds.BindingKeys.APK_INSPECTOR_ID, injector))
                  .describeApk(moduleFile));
      return false;
    }
    return true;
  }

  /**
   * Turns a compressed download into a full APK: it looks up a decompressor for the stored
   * algorithm, checks the compressed file's hash, obtains an output file and decompresses into it.
   * The result is the output file, or null once a step has failed. The compressed input is kept
   * when the decompressor, hash or output file step fails, and deleted once decompression has been
   * attempted, whether it succeeded or threw.
   */
  public File decompressFile(UpdateInfo updateInfo, File compressedFile) {
    Decompressor decompressor =
        ((CompressionRegistry) ServiceLocator.getInstance(1, BindingIds.BindingKeys.COMPRESSION_REGISTRY, injector))
            .getDecompressor(updateInfo.getSnapshot().getCompressedAlgorithm());
    // Null means the registry has no decompressor for this algorithm name; the failure message
    // quotes the algorithm.
    if (decompressor == null) {
      String message =
          ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .formatMessage(
                  "Couldn't find the compression function for the following algorithm %s",
                  new Object[]{updateInfo.getSnapshot().getCompressedAlgorithm()});
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
          .logMessage(
              "UPDATE_COMPRESSION_FUNCTION_MISSING",
              ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                  .describeUpdate(message, updateInfo),
              new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(updateInfo, "UPDATE_COMPRESSION_FUNCTION_MISSING", message);
      return null;
    }
    // The hash is checked on the compressed bytes before anything is written, so a mismatching
    // download never reaches the decompressor.
    String compressedHash = updateInfo.getSnapshot().getCompressedFileHash();
    if (!((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
        .verifyBinaryHash(compressedFile, compressedHash)) {
      String message =
          ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .formatMessage(
                  "Failed to verify compressed apk file. File hash doesn't match the following one: '%s'",
                  new Object[]{compressedHash});
      DebugLogger.error(logClass, message);
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
          .logMessage(
              "UPDATE_INVALID_COMPRESSED_FILE",
              ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                  .describeUpdate(message, updateInfo),
              new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(updateInfo, "UPDATE_INVALID_COMPRESSED_FILE", message);
      return null;
    }
    // Output goes to a sandboxed or an external file depending on the sandbox flag; see
    // createDecompressedFile.
    File decompressedFile = createDecompressedFile(updateInfo);
    if (decompressedFile == null) {
      return null;
    }
    try {
      // The stored release file size, 0 when none is stored, is handed to the decompressor along
      // with the input and output files.
      decompressor.decompress(compressedFile, decompressedFile, updateInfo.getSnapshot().getReleaseFileSize(0L));
    } catch (Throwable error) {
      try {
        // The output file's path is stored as the update's local APK before the failure is logged
        // and reported.
        updateInfo.newEditor().setLocalApkFile(decompressedFile.getAbsolutePath()).commit();
        String message =
            ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                .formatMessage(
                    "Failed to decompress apk with the following algorithm '%s' with exception '%s'",
                    new Object[]{decompressor.getName(), error.toString()});
        DebugLogger.warn(logClass, message, error);
        ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
            .logError(
                "UPDATE_DECOMPRESSION_FAILED",
                error,
                ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .describeUpdate(message, updateInfo),
                new Object[0]);
        ((UpdateInstallerManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
            .onInstallVersionFailed(updateInfo, "UPDATE_DECOMPRESSION_FAILED", message);
      } finally {
        // Deleting in finally removes the compressed input even if logging or the failure report
        // throws.
        compressedFile.delete();
      }
      return null;
    }
    // On success the compressed input is no longer needed, and only the decompressed file is
    // returned.
    compressedFile.delete();
    return decompressedFile;
  }

  /**
   * Checks an uncompressed download against the release hash and returns the same File object when
   * it matches, without copying it. When no release hash is stored, null is passed to
   * verifyBinaryHash, whose answer decides the outcome.
   */
  public File verifyFullFile(UpdateInfo updateInfo, File fullFile) {
    String fullHash = updateInfo.getSnapshot().getReleaseFileHash(null);
    if (!((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
        .verifyBinaryHash(fullFile, fullHash)) {
      String message =
          ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
              .formatMessage(
                  "Failed to verify full apk file. File hash doesn't match the following one: '%s'",
                  new Object[]{fullHash});
      DebugLogger.error(logClass, message);
      ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
          .logMessage(
              "UPDATE_INVALID_FULL_FILE",
              ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                  .describeUpdate(message, updateInfo),
              new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
          .onInstallVersionFailed(updateInfo, "UPDATE_INVALID_FULL_FILE", message);
      return null;
    }
    return fullFile;
  }

  // Moves the downloaded file into the sandbox when the new sandbox method is enabled.
  private boolean sandboxDownloadedFile(UpdateInfo updateInfo) {
    // With the flag off nothing is copied and true is returned, so prepareSandboxedFile falls back
    // to the download path.
    if (!((FeatureFlags) ServiceLocator.getInstance(9, BindingIds.BindingKeys.FEATURE_FLAGS, injector))
        .isEnabled("appmanager_use_new_sandbox_method")) {
      return true;
    }
    String localFilePath = updateInfo.getSnapshot().getDownloadLocalFile(null);
    File sandboxedFile =
        ((SandboxUtils) ServiceLocator.getInstance(8, BindingIds.BindingKeys.SANDBOX_UTILS, injector))
            .copyUpdateApkToSandbox(updateInfo, localFilePath);
    // A failed copy returns false before any path is stored, so the update record is unchanged.
    if (sandboxedFile == null) {
      return false;
    }
    // Storing this path is what makes prepareSandboxedFile read the copy instead of the download.
    updateInfo.newEditor().setSandboxedLocalFile(sandboxedFile.getAbsolutePath()).commit();
    return true;
  }

  /**
   * Picks the file that decompression writes into. With the sandbox flag on, this is
   * ApkFileManager's sandboxed decompressed APK file, and a null result is logged and reported as
   * UPDATE_DECOMPRESS_TO_SANDBOX_FAILED. With the flag off, ApkFileManager's external APK file for
   * the update is returned as it is.
   */
  private File createDecompressedFile(UpdateInfo updateInfo) {
    if (((FeatureFlags) ServiceLocator.getInstance(9, BindingIds.BindingKeys.FEATURE_FLAGS, injector))
        .isEnabled("appmanager_use_new_sandbox_method")) {
      File sandboxedFile =
          ((ApkFileManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.APK_FILE_MANAGER, injector))
              .getDecompressedApkFile(updateInfo);
      if (sandboxedFile == null) {
        ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
            .logMessage(
                "UPDATE_DECOMPRESS_TO_SANDBOX_FAILED",
                ((UpdateManagerUtils) ServiceLocator.getInstance(3, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .describeUpdate("failed creating sandboxed decompressed APK file", updateInfo),
                new Object[0]);
        ((UpdateInstallerManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
            .onInstallVersionFailed(
                updateInfo, "UPDATE_DECOMPRESS_TO_SANDBOX_FAILED", "failed creating sandboxed decompressed APK file");
        return null;
      }
      return sandboxedFile;
    }
    return ((ApkFileManager) ServiceLocator.getInstance(6, BindingIds.BindingKeys.APK_FILE_MANAGER, injector))
        .getExternalApkFile(updateInfo);
  }

  // Moves the module's downloaded file into the sandbox when the new sandbox method is enabled.
  private boolean sandboxModuleFile(UpdateInfo updateInfo, UpdateModuleInfo moduleInfo) {
    // With the flag off the module keeps its download path, and processModule reads that path
    // instead.
    if (!((FeatureFlags) ServiceLocator.getInstance(9, BindingIds.BindingKeys.FEATURE_FLAGS, injector))
        .isEnabled("appmanager_use_new_sandbox_method")) {
      return true;
    }
    String filePath = moduleInfo.getExtras().getDownloadLocalFile(null);
    // Module copies go into the sandbox directory that SandboxUtils reports, passed in explicitly,
    // while the main file's copy call takes only the update and the path.
    File sandboxedFile =
        ((SandboxUtils) ServiceLocator.getInstance(8, BindingIds.BindingKeys.SANDBOX_UTILS, injector))
            .copyModuleApkToSandbox(
                updateInfo,
                moduleInfo,
                ((SandboxUtils) ServiceLocator.getInstance(8, BindingIds.BindingKeys.SANDBOX_UTILS, injector)).getSandboxDir(),
                filePath);
    // A failed copy returns false before anything is saved, and processModule then stops for this
    // module.
    if (sandboxedFile == null) {
      return false;
    }
    // Only the sandboxed path is stored; processModule then reads it in place of the download.
    moduleInfo.edit().setSandboxedLocalFile(sandboxedFile.getAbsolutePath()).save();
    return true;
  }
}
