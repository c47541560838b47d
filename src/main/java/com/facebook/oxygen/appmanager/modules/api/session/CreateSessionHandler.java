/*
 * Takes a package name and a Bundle listing module names, and submits them to the update service
 * client as a module deletion. It then blocks on the returned future until the update record
 * exists. The reply carries that record's update ID under session_id. Validation happens in the
 * nested request parser before any service call, so bad input never reaches the client.
 */
package com.facebook.oxygen.appmanager.modules.api.session;

import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Submits a module session for the given module names and returns its session ID.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CreateSessionHandler {

  private final Provider<UpdateServiceClient> updateRequests =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2);

  private static class CreateSessionRequest {

    public final String packageName;
    public final ImmutableSet<String> moduleNames;

    private CreateSessionRequest(String packageName, ArrayList<String> moduleNames) {
      this.packageName = packageName;
      // Copying into an ImmutableSet drops duplicate names, so a list of a, b, a becomes the set
      // a, b.
      this.moduleNames = ImmutableSet.copyOf(moduleNames);
    }

    public static CreateSessionRequest parse(String packageName, Bundle params) {
      if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
        throw new IllegalArgumentException("No package name");
      }
      ArrayList<String> moduleNames = params.getStringArrayList("module_names");
      // Both a missing key, which returns null, and an empty list are rejected, so a request
      // always names at least one module.
      if (moduleNames == null || moduleNames.isEmpty()) {
        throw new IllegalArgumentException("No module names");
      }
      return new CreateSessionRequest(packageName, moduleNames);
    }
  }

  public CreateSessionHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final CreateSessionHandler create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new CreateSessionHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public Bundle createSession(String packageName, Bundle params)
      throws InterruptedException, ExecutionException {
    return submitSession(CreateSessionRequest.parse(packageName, params));
  }

  private Bundle submitSession(CreateSessionRequest request)
      throws InterruptedException, ExecutionException {
    // The builder is left untouched, so the update carries only the builder's default settings.
    UpdateInfo.UpdateInfoBuilder update = UpdateInfo.newBuilder();
    // get() blocks the calling thread until the service finishes, and InterruptedException and
    // ExecutionException from the future pass straight to the caller.
    UpdateInfo deleteUpdate = (UpdateInfo) updateRequests.get().deleteModules(
        request.packageName,
        request.moduleNames,
        update.build()
    ).get();

    Bundle reply = new Bundle();
    // The update ID of the record returned by the service becomes the session ID given back to the
    // caller.
    reply.putLong("session_id", deleteUpdate.getUpdateId());
    return reply;
  }
}
