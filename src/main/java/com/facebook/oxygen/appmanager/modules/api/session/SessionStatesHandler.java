/*
 * Lists every module session of a package without needing a session ID. The package name is
 * checked, and all module updates for it are fetched through the query manager. The session state
 * factory turns each update into a state Bundle, and the list goes back under states. No separate
 * ownership check is made, since the query is already limited to the given package.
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
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Returns the states of all module sessions of a package.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SessionStatesHandler {
  private final Provider<UpdateQueryManager> updateSessions =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_QUERY_MANAGER);
  // Resolved before the constructor assigns injectionContext, so it receives null here.
  private final Provider<ModuleSessionStateFactory> stateFactory =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SESSION_STATE_FACTORY, this.injectionContext);

  public SessionStatesHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final SessionStatesHandler create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new SessionStatesHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public Bundle getStates(String packageName) {
    if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
      throw new IllegalArgumentException("No package name");
    }

    Set<UpdateInfo> updates = updateSessions.get().getModuleUpdatesForPackage(packageName);
    // Sized to the number of sessions; a package with no sessions gets an empty list rather than
    // an error.
    ArrayList<Bundle> states = new ArrayList<>(updates.size());
    for (UpdateInfo update : updates) {
      // Entries follow the iteration order of the set the query manager returns.
      states.add(stateFactory.get().getSessionState(update).toBundle());
    }

    Bundle reply = new Bundle();
    reply.putParcelableArrayList("states", states);
    return reply;
  }
}
