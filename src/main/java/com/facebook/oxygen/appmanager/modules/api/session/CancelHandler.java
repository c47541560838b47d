/*
 * Handles a caller's request to cancel one of its own module sessions. cancelSession first checks
 * the cancel gatekeeper through the feature flags provider, then parses the package name and
 * session ID from the Bundle. It looks the session up through the query manager and checks that
 * the caller's package owns it, and only then asks the update service client to cancel. The reply
 * reports whether a cancel was actually requested: a session in a state that cannot be cancelled
 * yields false rather than an error.
 */
package com.facebook.oxygen.appmanager.modules.api.session;

import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.core.UpdateQueryManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Cancels a module session owned by the caller, when the cancel gatekeeper is enabled.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CancelHandler {
  /**
   * Update service client, used only to issue the cancel after the ownership and state checks
   * pass.
   */
  private final Provider<UpdateServiceClient> cancelCoordinator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2);
  private final Provider<UpdateQueryManager> updateSessions =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_QUERY_MANAGER);
  // Resolved before the constructor assigns injectionContext, so it receives null here.
  private final Provider<FeatureFlags> gatekeepers =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext);

  private static class CancelRequest {

    public final String packageName;
    public final Long sessionId;

    private CancelRequest(String packageName, Long sessionId) {
      this.packageName = packageName;
      this.sessionId = sessionId;
    }

    public static CancelRequest parse(String packageName, Bundle params) {
      if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
        throw new IllegalArgumentException("No package name");
      }
      // A missing key yields the default -1, so an explicit -1 is rejected the same way as an
      // absent key; for example session_id 7 passes and -1 throws.
      long sessionId = params.getLong("session_id", -1);
      if (sessionId == -1) {
        throw new IllegalArgumentException("No session ID");
      }
      return new CancelRequest(packageName, sessionId);
    }
  }

  public CancelHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final CancelHandler create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new CancelHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public Bundle cancelSession(String packageName, Bundle params) {
    // The gate is checked before parsing, so with the gatekeeper off even a malformed request gets
    // UnsupportedOperationException instead of IllegalArgumentException.
    if (!isCancelEnabled()) {
      throw new UnsupportedOperationException("Cancel method is disabled");
    }
    return performCancel(CancelRequest.parse(packageName, params));
  }

  private Bundle performCancel(CancelRequest cancel) {
    UpdateInfo sessionUpdate = updateSessions.get().getModuleUpdate(cancel.sessionId);
    if (sessionUpdate == null) {
      throw new IllegalArgumentException(
          StringUtils.format("Session %d does not exist", cancel.sessionId));
    } else if (!sessionUpdate.getPackageName().equals(cancel.packageName)) {
      // Ownership is decided by package name, so a session created for another package is refused
      // even when the ID exists.
      throw new SecurityException(
          StringUtils.format("Access denied. Unallowed to cancel session %d", cancel.sessionId));
    }

    boolean cancelableUpdate;
    UpdateInfoContract.UpdateState updateState = sessionUpdate.getState();
    // VERIFYING is excluded even if that state reports itself cancelable, and any other state must
    // be cancelable itself before the request goes out.
    if (updateState != UpdateInfoContract.UpdateState.VERIFYING && updateState.isCancelable()) {
      cancelCoordinator.get().cancelUpdate(cancel.sessionId, "external first-party request");
      cancelableUpdate = true;
    } else {
      cancelableUpdate = false;
    }

    Bundle reply = new Bundle();
    // False means no cancel call was made, not that the session failed; the reply has the same
    // shape either way.
    reply.putBoolean("is_request_sent", cancelableUpdate);
    return reply;
  }

  public Boolean isCancelEnabled() {
    return gatekeepers.get().isEnabled("appmanager_modules_api_cancel_method_gk");
  }
}
