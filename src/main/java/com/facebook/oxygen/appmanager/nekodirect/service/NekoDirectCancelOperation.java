/*
 * Cancels an update session on request, but only if the stored update carries the neko direct
 * marker. The update is looked up in the update store and checked with the marker. A match is
 * logged, then handed to the update service client, whose result future is awaited. A missing
 * update returns false quietly. An unmarked update logs a warning and also returns false.
 */
package com.facebook.oxygen.appmanager.nekodirect.service;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectLogger;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Optional;

import java.util.concurrent.ExecutionException;

public class NekoDirectCancelOperation {
  private final Provider<UpdateInfoStore> updateStore;
  private final Provider<NekoDirectMarker> policy;
  private final Provider<NekoDirectLogger> store;
  private final Provider<UpdateServiceClient> updateManager;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;

  /**
   * Enters the injector scope only for construction; the finally block exits it even if the
   * constructor throws.
   */
  public static final NekoDirectCancelOperation create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectCancelOperation(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Wraps the given injector in a new context before resolving providers; each dependency is then
   * obtained through get() where it is used.
   */
  public NekoDirectCancelOperation(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.updateStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext);
    this.policy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injectionContext);
    this.store =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_LOGGER, injectionContext);
    this.updateManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  /**
   * Cancels the Neko download with the specified update id.
   *
   * <p>Requests cancellation for the Neko download with the provided update id, or returns false
   * if the update does not exist or was not requested through neko direct.
   */
  public boolean cancel(long updateId) throws InterruptedException, ExecutionException {
    // Find the neko direct update session
    Optional<UpdateInfo> updateInfoOpt = updateStore.get().get(updateId);
    // An unknown update id is not an error here, so no warning is logged.
    if (!updateInfoOpt.isPresent()) {
      return false;
    }
    UpdateInfo updateInfo = updateInfoOpt.get();

    // Cancel this update only if it carries the neko direct marker.
    if (policy.get().hasMarker(updateInfo)) {
      // The cancel is logged by package name before the request is sent, so it is recorded even if
      // cancellation fails.
      store.get().logCancel(updateInfo.getPackageName());
      // Blocks until the cancel future completes; interruption or failure surfaces as the declared
      // InterruptedException or ExecutionException.
      return updateManager.get().cancelUpdate(updateId, "NekoDirect requested.").get();
    }

    // Unmarked updates are refused, so this path cannot cancel sessions started outside neko
    // direct.
    errorReporter.get().logWarning("NekoDirectCancelOperation",
        "neko direct attempted to cancel non neko direct operation");
    return false;
  }
}
