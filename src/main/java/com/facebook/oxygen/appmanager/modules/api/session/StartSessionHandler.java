/*
 * Starts installing a set of modules for a package and returns the new session ID. The Bundle
 * gives the module names and an optional deferred flag. The flag decides the update settings,
 * which go to the update service client's installModules. The call then blocks on the returned
 * future until the update record exists.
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
 * Starts installing the given modules and returns the session ID.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class StartSessionHandler {

  private final Provider<UpdateServiceClient> updateRequests =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2);

  private static class StartSessionRequest {

    public final String packageName;
    public final ImmutableSet<String> moduleNames;
    public final boolean deferred;

    private StartSessionRequest(String packageName, ArrayList<String> moduleNames, boolean deferred) {
      this.packageName = packageName;
      this.moduleNames = ImmutableSet.copyOf(moduleNames);
      this.deferred = deferred;
    }

    public static StartSessionRequest parse(String packageName, Bundle params) {
      if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
        throw new IllegalArgumentException("No package name");
      }
      ArrayList<String> moduleNames =
          params.getStringArrayList("module_names");
      // When the key is absent, deferred defaults to true, so a caller must send false explicitly
      // to get an immediate download.
      boolean deferred = params.getBoolean("deferred", true);
      // Null and empty lists are both refused, and this runs after deferred is read, so a bad
      // module list still fails regardless of the flag.
      if (moduleNames == null || moduleNames.isEmpty()) {
        throw new IllegalArgumentException("No module names");
      }
      return new StartSessionRequest(packageName, moduleNames, deferred);
    }
  }

  public StartSessionHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final StartSessionHandler create(
      InjectionContext injectionContext,
      Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new StartSessionHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public Bundle startSession(String packageName, Bundle params)
      throws InterruptedException, ExecutionException {
    return startSessionRequest(StartSessionRequest.parse(packageName, params));
  }

  private Bundle startSessionRequest(StartSessionRequest request)
      throws InterruptedException, ExecutionException {
    UpdateInfo.UpdateInfoBuilder update = UpdateInfo.newBuilder();
    // A non-deferred request skips the download queue and allows metered networks; a deferred one
    // keeps both settings at the builder defaults.
    if (!request.deferred) {
      update.setSkipDownloadQueue(true).setDownloadAllowMetered(true);
    }
    // Blocks until the service returns, and service failures surface as ExecutionException from
    // get().
    UpdateInfo queuedUpdate = (UpdateInfo) updateRequests.get().installModules(
        request.packageName,
        request.moduleNames,
        update.build()
    ).get();

    Bundle reply = new Bundle();
    // The update ID goes back under session_id, the same key the state and cancel handlers read.
    reply.putLong("session_id", queuedUpdate.getUpdateId());
    return reply;
  }
}
