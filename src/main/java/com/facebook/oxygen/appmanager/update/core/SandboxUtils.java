/*
 * Moves downloaded update and module APKs into a "sandbox" folder under the app's internal files
 * dir, then deletes the download and clears its stored path. Both copy methods follow the same
 * steps: reject an empty path, build and check a file name, create the target file, copy, then
 * delete the source. Each failure is logged through UpdateManagerUtils and reported to
 * UpdateInstallerManager.onInstallVersionFailed before null is returned, so a null result means
 * the update has already been marked failed. The flag "appmanager_use_new_sandbox_method" is read
 * again at each branch. When on, it skips files already in the sandbox, checks that the folder
 * exists, adds the ".sandbox_experiment" suffix, tightens file permissions and picks which stored
 * path to clear.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.preloads.platform.common.util.FileUtils;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class SandboxUtils {
  private InjectionContext injector;

  public static final SandboxUtils create(InjectionContext parentInjector, Object ignore) {
    return new SandboxUtils(parentInjector);
  }

  public SandboxUtils(InjectionContext injectionContext) {
    this.injector = new InjectionContext(4, injectionContext);
  }

  /**
   * Rejects null, empty, or any name containing File.separator, so the file always lands directly
   * in the target folder. For example, "12.com.example.app.3.apk" passes, but a name whose parts
   * contain "/" does not.
   */
  static boolean isValidApkName(String apkName) {
    return (StringUtils.isNullOrEmpty((CharSequence) apkName) || apkName.contains(File.separator)) ? false : true;
  }

  /**
   * The name joins updateId, packageName and revision with dots, plus the suffix when the flag is
   * on. For example, id 12, package com.example.app and revision 3 give
   * "12.com.example.app.3.sandbox_experiment.apk".
   */
  File copyUpdateApkToSandbox(UpdateInfo updateInfo, String localApkPath) {
    if (StringUtils.isNullOrEmpty((CharSequence) localApkPath)) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_INVALID_DOWNLOAD_URI", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Local download uri is not specified", updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_INVALID_DOWNLOAD_URI", "Local download uri is not specified");
      return null;
    }
    File localApk = new File(localApkPath);
    // With the flag on, a file already under the sandbox dir is returned as is, with no copy and
    // no delete.
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && isInSandbox(localApk)) {
      return localApk;
    }
    // ensureSandboxDir ignores whether mkdirs worked. With the flag on, the next check reports a
    // missing folder. With it off, a missing folder shows up later as the createNewFile
    // IOException.
    File sandboxDir = ensureSandboxDir();
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && !ensureSandboxDirectory(updateInfo, sandboxDir)) {
      return null;
    }
    String experimentSuffix = "";
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method")) {
      experimentSuffix = ".sandbox_experiment";
    }
    String newApkName = updateInfo.getUpdateId() + "." + updateInfo.getPackageName() + "." + updateInfo.getRevision() + experimentSuffix + ".apk";
    if (!isValidApkName(newApkName)) {
      String serializedError = "Invalid apk path generated: " + newApkName;
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_INVALID_APK_PATH", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate(serializedError, updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_INVALID_APK_PATH", serializedError);
      return null;
    }
    File sandboxApk = new File(sandboxDir, newApkName);
    try {
      // createNewFile returns false for an existing file, and that result is ignored, so a file
      // with the same name is reused and overwritten by the copy.
      sandboxApk.createNewFile();
    } catch (IOException ioe) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logError("UPDATE_COPY_TO_SANDBOX", ioe, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to create sandbox apk file.", updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_COPY_TO_SANDBOX", "Failed to create sandbox apk file. " + ioe.toString());
      return null;
    }
    // Permissions are tightened while the file is still empty, before the copy fills it.
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && !setSandboxPermissions(sandboxApk, updateInfo)) {
      return null;
    }
    try {
      Files.copy(localApk, sandboxApk);
    } catch (IOException ioe) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logError("UPDATE_COPY_TO_SANDBOX", ioe, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to sandbox apk file.", updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_COPY_TO_SANDBOX", "Failed to sandbox apk file. " + ioe.toString());
      return null;
    }
    // The stored path is cleared only after a successful delete; which field is cleared depends on
    // the flag. A failed delete is only logged, and the sandbox copy is still returned with the
    // download left on disk.
    if (localApk.delete()) {
      DebugLogger.debug("SandboxUtils", "startVerification(): Copied to sandbox, now deleted localApk=%s", localApkPath);
      if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method")) {
        updateInfo.newEditor().setLocalApkFile(null).commit();
      } else {
        updateInfo.newEditor().setDownloadLocalFile(null).commit();
      }
    } else {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_DELETE_APK_FAILURE", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to delete local apk after copy", updateInfo), new Object[0]);
    }
    return sandboxApk;
  }

  /**
   * Same steps as copyUpdateApkToSandbox, but the name comes from getApkFileName, and the folder
   * is the sandbox dir when the flag is on or the caller's moduleExtractedFiles otherwise. The
   * module's own editor holds the stored path that gets cleared.
   */
  public File copyModuleApkToSandbox(UpdateInfo updateInfo, UpdateModuleInfo moduleInfo, File moduleExtractedFiles, String localApkPath) {
    if (StringUtils.isNullOrEmpty((CharSequence) localApkPath)) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_INVALID_DOWNLOAD_URI", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Local module apk uri is not specified", updateInfo, moduleInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_INVALID_DOWNLOAD_URI", "Local module apk uri is not specified");
      return null;
    }
    File localApk = new File(localApkPath);
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && isInSandbox(localApk)) {
      return localApk;
    }
    String newFileName = getApkFileName(updateInfo, moduleInfo);
    if (isValidApkName(newFileName)) {
      File moduleDir;
      if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method")) {
        moduleDir = ensureSandboxDir();
      } else {
        // With the flag off, nothing checks that this folder exists. If it is missing,
        // createNewFile throws an IOException, which is reported as UPDATE_COPY_TO_SANDBOX.
        moduleDir = moduleExtractedFiles;
      }
      if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && !ensureSandboxDirectory(updateInfo, moduleDir)) {
        return null;
      }
      File sandboxApk = new File(moduleDir, newFileName);
      try {
        sandboxApk.createNewFile();
      } catch (IOException ioe) {
        ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logError("UPDATE_COPY_TO_SANDBOX", ioe, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to create sandbox apk file.", updateInfo, moduleInfo), new Object[0]);
        ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_COPY_TO_SANDBOX", "Failed to create sandbox apk file. " + ioe.toString());
        return null;
      }
      if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method") && !setSandboxPermissions(sandboxApk, updateInfo)) {
        return null;
      }
      try {
        Files.copy(localApk, sandboxApk);
      } catch (IOException ioe) {
        ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logError("UPDATE_COPY_TO_SANDBOX", ioe, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to sandbox apk file.", updateInfo), new Object[0]);
        ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_COPY_TO_SANDBOX", "Failed to sandbox apk file. " + ioe.toString());
        return null;
      }
      if (localApk.delete()) {
        DebugLogger.debug("SandboxUtils", "verifyModules(): Copied to sandbox, now deleted localApk=%s", localApkPath);
        if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method")) {
          moduleInfo.edit().setLocalApkFile(null).save();
        } else {
          moduleInfo.edit().setDownloadLocalFile(null).save();
        }
      } else {
        ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_DELETE_APK_FAILURE", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate("Failed to delete local apk after copy", updateInfo), new Object[0]);
      }
      return sandboxApk;
    }
    // Reached only when isValidApkName rejected the generated module file name.
    String serializedError = "Invalid apk path generated: " + newFileName;
    ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_INVALID_APK_PATH", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate(serializedError, updateInfo), new Object[0]);
    ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_INVALID_APK_PATH", serializedError);
    return null;
  }

  /**
   * Only builds the path; it does not create the folder. ApkFileManager.getDecompressedApkFile and
   * isInSandbox share this location.
   */
  public File getSandboxDir() {
    return new File(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, this.injector)).getFilesDir(), "sandbox");
  }

  private File ensureSandboxDir() {
    File sandboxDir = getSandboxDir();
    sandboxDir.mkdirs();
    return sandboxDir;
  }

  /**
   * Returns true for an existing or newly created folder. exists() is checked first because mkdirs
   * returns false when the folder already exists. A real failure is reported as
   * UPDATE_CREATE_SANDBOX_DIRECTORY_FAILED.
   */
  private boolean ensureSandboxDirectory(UpdateInfo updateInfo, File sandboxDir) {
    if (sandboxDir.exists() || sandboxDir.mkdirs()) {
      return true;
    }
    String serializedError = "failed creating sandbox dir";
    ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_CREATE_SANDBOX_DIRECTORY_FAILED", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate(serializedError, updateInfo), new Object[0]);
    ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_CREATE_SANDBOX_DIRECTORY_FAILED", serializedError);
    return false;
  }

  boolean isInSandbox(File apkFile) {
    return FileUtils.isInDirectory(apkFile, getSandboxDir());
  }

  /**
   * With the flag on, the name is UpdateManagerUtils.getUpdateKey plus ".sandbox_experiment.apk";
   * otherwise it is UpdateManagerUtils.getUpdateModuleFileName as given.
   */
  private String getApkFileName(UpdateInfo packageUpdate, UpdateModuleInfo moduleInfo) {
    if (((FeatureFlags) ServiceLocator.getInstance(3, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_use_new_sandbox_method")) {
      return ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).getUpdateKey(packageUpdate, moduleInfo) + ".sandbox_experiment.apk";
    }
    return ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).getUpdateModuleFileName(packageUpdate, moduleInfo);
  }

  /**
   * Clears read, write and execute for everyone, then gives read and write back to the owner only,
   * and execute to the owner only for a folder. The result is owner-only rw for files and rwx for
   * folders. The non-short-circuit & makes every call run and gives true only if all six returned
   * true; the "false |" and "& true" terms change nothing. For example, if setWritable(true, true)
   * fails, the later calls still run but the result is false.
   */
  boolean restrictPermissions(File file) {
    boolean isSuccessful = false | file.setReadable(false, false);
    boolean isSuccessful2 = isSuccessful & true;
    isSuccessful = isSuccessful2 & file.setReadable(true, true);
    isSuccessful2 = isSuccessful & file.setWritable(false, false);
    isSuccessful = isSuccessful2 & true;
    isSuccessful2 = isSuccessful & file.setWritable(true, true);
    isSuccessful = isSuccessful2 & file.setExecutable(false, false);
    isSuccessful2 = isSuccessful & true;
    return isSuccessful2 & file.setExecutable(file.isDirectory(), true);
  }

  /**
   * On failure, the reported code depends on whether the path is a folder
   * (UPDATE_SET_SANDBOX_DIR_PERMISSIONS_FAILED) or a file (UPDATE_SET_SANDBOX_PERMISSIONS_FAILED).
   */
  boolean setSandboxPermissions(File file, UpdateInfo updateInfo) {
    if (restrictPermissions(file)) {
      return true;
    }
    String serializedError;
    if (file.isDirectory()) {
      serializedError = "Failed setting sandbox Directory permissions";
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_SET_SANDBOX_DIR_PERMISSIONS_FAILED", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate(serializedError, updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_SET_SANDBOX_DIR_PERMISSIONS_FAILED", serializedError);
    } else {
      serializedError = "Failed setting sandbox file permissions";
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logMessage("UPDATE_SET_SANDBOX_PERMISSIONS_FAILED", ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).describeUpdate(serializedError, updateInfo), new Object[0]);
      ((UpdateInstallerManager) ServiceLocator.getInstance(2, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, this.injector)).onInstallVersionFailed(updateInfo, "UPDATE_SET_SANDBOX_PERMISSIONS_FAILED", serializedError);
    }
    return false;
  }
}
