package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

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

  public Bundle toBundle() {
    return bundle;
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
