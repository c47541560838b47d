/*
 * Holds one module delete session as an immutable value and converts it into the flow-tagged
 * ModuleSessionState that the modules API exchanges. toSessionState writes the same keys that
 * ModuleSessionState.fromBundle reads back, so the two must change together. Status and error code
 * travel as their enum names.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A delete session: its status and the error when it failed.
 */
public class ModuleDeleteSessionState {
  public enum ModuleDeleteSessionStatus {
    UNKNOWN,
    PENDING,
    DELETING,
    DELETED,
    FAILED,
    CANCELED,
  }

  public enum ModuleDeleteErrorCode {
    NO_ERROR,
    UNKNOWN,
  }

  private final long sessionId;
  private final String packageName;
  private final List<String> moduleNames;
  private final ModuleDeleteSessionStatus status;
  private final ModuleDeleteErrorCode errorCode;

  private ModuleDeleteSessionState(long sessionId, String packageName, Collection<String> moduleNames,
      ModuleDeleteSessionStatus status, ModuleDeleteErrorCode errorCode) {
    this.sessionId = sessionId;
    this.packageName = packageName;
    // The names are copied, so later changes to the caller's collection do not reach this state; a
    // null collection throws here.
    this.moduleNames = new ArrayList<>(moduleNames);
    this.status = status;
    this.errorCode = errorCode;
  }

  public static ModuleDeleteSessionState create(long sessionId, String packageName,
      Collection<String> moduleNames, ModuleDeleteSessionStatus status, ModuleDeleteErrorCode errorCode) {
    return new ModuleDeleteSessionState(sessionId, packageName, moduleNames, status, errorCode);
  }

  public long getSessionId() {
    return sessionId;
  }

  public ModuleDeleteSessionStatus getStatus() {
    return status;
  }

  public ModuleSessionState toSessionState() {
    Bundle bundle = new Bundle();
    // fromBundle tests the flow key first to choose the delete branch; without it Flow.valueOf
    // gets null and throws.
    bundle.putString("flow", ModuleSessionState.Flow.DELETE.name());
    bundle.putLong("session_id", sessionId);
    bundle.putString("package_name", packageName);
    bundle.putStringArrayList("module_names", new ArrayList<>(moduleNames));
    bundle.putString("status", status.name());
    bundle.putString("error_code", errorCode.name());
    return new ModuleSessionState(ModuleSessionState.Flow.DELETE, this, bundle);
  }

  @Override
  public String toString() {
    return "delete session " + sessionId + " of " + packageName + " " + moduleNames + ": " + status
        + " (" + errorCode + ")";
  }
}
