/*
 * Returns the state of one module session to the package that owns it. getState parses the package
 * name and session_id from the Bundle and loads the session record through the query manager. It
 * rejects missing sessions and sessions of other packages. It then has the session state factory
 * build a ModuleSessionState, whose Bundle form is returned.
 */
package com.facebook.oxygen.appmanager.modules.api.session;

import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateQueryManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * Returns the state of a single module session owned by the caller.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SessionStateHandler {
  private final Provider<UpdateQueryManager> updateSessions =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_QUERY_MANAGER);
  // Resolved before the constructor assigns injectionContext, so it receives null here.
  private final Provider<ModuleSessionStateFactory> stateFactory =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SESSION_STATE_FACTORY, this.injectionContext);

  private static class SessionRequest {

    public final String packageName;
    public final long sessionId;

    private SessionRequest(String packageName, long sessionId) {
      this.packageName = packageName;
      this.sessionId = sessionId;
    }

    public static SessionRequest parse(String packageName, Bundle params) {
      if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
        throw new IllegalArgumentException("No package name");
      }
      // The default -1 marks a missing key, so an explicit session_id of -1 is rejected as well.
      long sessionId = params.getLong("session_id", -1);
      if (sessionId == -1) {
        throw new IllegalArgumentException("No session ID");
      }
      return new SessionRequest(packageName, sessionId);
    }
  }

  public SessionStateHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final SessionStateHandler create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new SessionStateHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public Bundle getState(String packageName, Bundle params) {
    return resolveState(SessionRequest.parse(packageName, params));
  }

  private Bundle resolveState(SessionRequest request) {
    UpdateInfo sessionUpdate = updateSessions.get().getModuleUpdate(request.sessionId);
    // A missing session gives IllegalArgumentException and a foreign one gives SecurityException,
    // so the caller can tell the two apart.
    if (sessionUpdate == null) {
      throw new IllegalArgumentException(
          StringUtils.format("Session %d does not exist", request.sessionId));
    } else if (!sessionUpdate.getPackageName().equals(request.packageName)) {
      throw new SecurityException(
          StringUtils.format("Access denied. Unallowed to view session %d", request.sessionId));
    }

    // The factory is reached only after both checks pass, so rejected requests never touch it.
    ModuleSessionState sessionState = stateFactory.get().getSessionState(sessionUpdate);
    Bundle reply = new Bundle();
    // The state is nested as its own Bundle under the key state rather than merged into the reply.
    reply.putBundle("state", sessionState.toBundle());
    return reply;
  }
}
