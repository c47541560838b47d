/*
 * Wraps one session's state as a flow tag, the typed install or delete state, and the bundle sent
 * over IPC; the typed states' toSessionState makes all three together. fromBundle parses a bundle
 * into a typed state and then calls its toSessionState, so the result carries a fresh bundle, not
 * the one passed in. asInstallState and asDeleteState check the flow before they cast.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one install or delete session of modules, as the modules API hands it over in a
 * bundle.
 */
public class ModuleSessionState {
  public enum Flow {
    INSTALL,
    DELETE,
  }

  final Flow flow;
  /**
   * A ModuleInstallSessionState or a ModuleDeleteSessionState, matching flow; the casts in
   * asInstallState and asDeleteState depend on this pairing.
   */
  final Object state;
  private final Bundle bundle;

  ModuleSessionState(Flow flow, Object state, Bundle bundle) {
    this.flow = flow;
    this.state = state;
    this.bundle = bundle;
  }

  public Flow getFlow() {
    return flow;
  }

  public long getSessionId() {
    // Read from the bundle, not from the typed state; both hold the same id, because
    // toSessionState writes it.
    return bundle.getLong("session_id");
  }

  public Bundle toBundle() {
    return bundle;
  }

  /** Rebuilds the state from the bundle that {@link #toBundle()} gives. */
  public static ModuleSessionState fromBundle(Bundle bundle) {
    long sessionId = bundle.getLong("session_id");
    String packageName = bundle.getString("package_name");
    List<String> moduleNames = bundle.getStringArrayList("module_names");
    // Any flow other than DELETE is parsed as an install. A missing or unknown flow, status or
    // error code makes valueOf throw.
    if (Flow.valueOf(bundle.getString("flow")) == Flow.DELETE) {
      return ModuleDeleteSessionState.create(sessionId, packageName, moduleNames,
          ModuleDeleteSessionState.ModuleDeleteSessionStatus.valueOf(bundle.getString("status")),
          ModuleDeleteSessionState.ModuleDeleteErrorCode.valueOf(bundle.getString("error_code")))
          .toSessionState();
    }
    List<ModuleSession> modules = null;
    ArrayList<Bundle> files = bundle.getParcelableArrayList("modules");
    // A missing modules list stays null, keeping the install state's rule that files exist only
    // once the session is DOWNLOADED.
    if (files != null) {
      modules = new ArrayList<>();
      for (Bundle file : files) {
        modules.add(ModuleSession.fromBundle(file));
      }
    }
    return ModuleInstallSessionState.create(sessionId, packageName, moduleNames,
        ModuleInstallSessionState.ModuleInstallSessionStatus.valueOf(bundle.getString("status")),
        ModuleInstallSessionState.ModuleInstallErrorCode.valueOf(bundle.getString("error_code")),
        bundle.getLong("current_size"), bundle.getLong("total_size"), modules)
        .toSessionState();
  }

  /** Throws when the session deletes modules. */
  public static ModuleInstallSessionState asInstallState(ModuleSessionState state) {
    if (state.flow != Flow.INSTALL) {
      throw new IllegalArgumentException("Not an install session: " + state.flow);
    }
    return (ModuleInstallSessionState) state.state;
  }

  /** Throws when the session installs modules. */
  public static ModuleDeleteSessionState asDeleteState(ModuleSessionState state) {
    if (state.flow != Flow.DELETE) {
      throw new IllegalArgumentException("Not a delete session: " + state.flow);
    }
    return (ModuleDeleteSessionState) state.state;
  }
}
