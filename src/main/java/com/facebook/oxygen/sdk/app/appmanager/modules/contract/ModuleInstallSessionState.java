/*
 * Holds one module install session as an immutable value, with download progress as a current and
 * a total size and, once downloaded, the list of module files. toSessionState packs it into the
 * bundle that ModuleSessionState.fromBundle reads back, and wraps this object as the typed state.
 * The keys written here and read there must therefore match.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An install session: its status, the error when it failed, download progress and, once
 * downloaded, the module files.
 */
public class ModuleInstallSessionState {
  public enum ModuleInstallSessionStatus {
    UNKNOWN,
    PENDING,
    DOWNLOADING,
    DOWNLOADED,
    INSTALLING,
    INSTALLED,
    FAILED,
    CANCELED,
  }

  public enum ModuleInstallErrorCode {
    NO_ERROR,
    UNKNOWN,
  }

  private final long sessionId;
  private final String packageName;
  private final List<String> moduleNames;
  private final ModuleInstallSessionStatus status;
  private final ModuleInstallErrorCode errorCode;
  private final long currentSize;
  private final long totalSize;
  private final List<ModuleSession> modules;

  private ModuleInstallSessionState(long sessionId, String packageName, Collection<String> moduleNames,
      ModuleInstallSessionStatus status, ModuleInstallErrorCode errorCode, long currentSize,
      long totalSize, List<ModuleSession> modules) {
    this.sessionId = sessionId;
    this.packageName = packageName;
    // Module names are copied, but the modules list is kept as given, so a caller that changes
    // that list afterwards changes this state.
    this.moduleNames = new ArrayList<>(moduleNames);
    this.status = status;
    this.errorCode = errorCode;
    this.currentSize = currentSize;
    this.totalSize = totalSize;
    this.modules = modules;
  }

  /** Modules are null unless the session is DOWNLOADED. */
  public static ModuleInstallSessionState create(long sessionId, String packageName,
      Collection<String> moduleNames, ModuleInstallSessionStatus status, ModuleInstallErrorCode errorCode,
      long currentSize, long totalSize, List<ModuleSession> modules) {
    return new ModuleInstallSessionState(
        sessionId, packageName, moduleNames, status, errorCode, currentSize, totalSize, modules);
  }

  public long getSessionId() {
    return sessionId;
  }

  public ModuleInstallSessionStatus getStatus() {
    return status;
  }

  /** The module files; null unless the session is DOWNLOADED. */
  public List<ModuleSession> getFiles() {
    return modules;
  }

  public ModuleSessionState toSessionState() {
    Bundle bundle = new Bundle();
    bundle.putString("flow", ModuleSessionState.Flow.INSTALL.name());
    bundle.putLong("session_id", sessionId);
    bundle.putString("package_name", packageName);
    bundle.putStringArrayList("module_names", new ArrayList<>(moduleNames));
    bundle.putString("status", status.name());
    bundle.putString("error_code", errorCode.name());
    bundle.putLong("current_size", currentSize);
    bundle.putLong("total_size", totalSize);
    // The modules key is left out when there are no files. This is how fromBundle tells a null
    // list (not yet DOWNLOADED) from an empty one.
    if (modules != null) {
      ArrayList<Bundle> files = new ArrayList<>();
      for (ModuleSession module : modules) {
        // Each file becomes its identifier's bundle plus its revision code and file id, as
        // ModuleSession.toBundle builds it.
        files.add(module.toBundle());
      }
      bundle.putParcelableArrayList("modules", files);
    }
    return new ModuleSessionState(ModuleSessionState.Flow.INSTALL, this, bundle);
  }

  @Override
  public String toString() {
    // Progress prints as current/total, for example 300/1200 when a quarter is downloaded.
    return "install session " + sessionId + " of " + packageName + " " + moduleNames + ": " + status
        + " (" + errorCode + "), " + currentSize + "/" + totalSize;
  }
}
