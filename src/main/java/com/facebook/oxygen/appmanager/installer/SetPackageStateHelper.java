/*
 * Changes an installed package's state through the installer, choosing between two channels. When
 * the contract client reports the feature, the change goes through the content provider.
 * Otherwise, unless the SDK is Tritium, it goes to the installer service, whose asynchronous
 * result is handed to PackageStateCallback along with a settable future that the caller waits on.
 * Every path returns a boolean and logs failures instead of throwing.
 */
package com.facebook.oxygen.appmanager.installer;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerService;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to set package states via the installer.
 */
public class SetPackageStateHelper {

  private final Provider<InstallerService> installerClient;
  private final Provider<InstallerClient> contractClient;
  private final Provider<ExecutorService> executor;
  /**
   * Left without private, unlike the other providers, so it is visible to other code in this
   * package.
   */
  final Provider<ErrorLogger> errorReporter;
  private final Provider<ThreadEnforcer> blockingExecutor;
  private final Provider<PreloadSdkChecker> tritiumFlag;
  private InjectionContext __injectionContext;

  public static final SetPackageStateHelper create(InjectionContext injectorLike, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new SetPackageStateHelper(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SetPackageStateHelper(InjectionContext injectorLike) {
    this.__injectionContext = new InjectionContext(0, injectorLike);
    this.installerClient = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_SERVICE, __injectionContext);
    this.contractClient = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_CLIENT, __injectionContext);
    this.executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR_SERVICE, __injectionContext);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectionContext);
    this.blockingExecutor = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, __injectionContext);
    this.tritiumFlag = InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOAD_SDK_CHECKER, __injectionContext);
  }

  /**
   * Change a package state to the given value, blocking until the operation
   * completes.
   *
   * @param packageName Package to be changed.
   * @param newValue New package state to be applied to the given package.
   * @return true when the operation succeeds.
   */
  public boolean setPackageState(final String packageName,
      final int newValue) {
    // Try using the provider.
    if (contractClient.get().isFeatureSupported(2)) {
      return setPackageStateViaProvider(packageName, newValue);
    } else {
      // A Tritium SDK without provider support gets false at once, without a service call or any
      // logging.
      if (tritiumFlag.get().isTritiumSdk()) {
        return false;
      } else {
        return setPackageStateViaService(packageName, newValue);
      }
    }
  }

  private boolean setPackageStateViaService(String packageName,
                                            final int newValue) {
    // Blocking on the future below must not happen on the main thread.
    blockingExecutor.get().assertNotMainThread();

    final SettableFuture periodicTaskFuture = SettableFuture.create();
    // The callback runs on the injected executor and receives this helper, the settable future and
    // the request values; this method then waits on that future, which nothing else here
    // completes.
    Futures.addCallback(
        installerClient.get().setApplicationState(packageName, newValue),
        new PackageStateCallback(this, periodicTaskFuture, packageName, newValue),
        executor.get());

    try {
      // Waits up to 5000 ms. A timeout, interruption, failure, or a null or non-Boolean result all
      // land in the catch, because the cast and unboxing are inside the try. Each is logged under
      // the timeout category with "package -> state" and returns false.
      return (Boolean) periodicTaskFuture.get(
          5000L,
          TimeUnit.MILLISECONDS);
    } catch (final Throwable e) {
      errorReporter.get()
          .logError("SetPackageStateUtil_SERVICE_TIMEOUT", packageName + " -> " + newValue, e);
      return false;
    }
  }

  private boolean setPackageStateViaProvider(String packageName,
      final int newValue) {
    try {
      // Success means the call returned without throwing; any Throwable is logged and turns into
      // false. Unlike the service path, there is no main-thread check here.
      contractClient.get().setPackageState(
          packageName,
          newValue);
      return true;
    } catch (final Throwable e) {
      errorReporter.get()
          .logError("SetPackageStateUtil_PROVIDER_TIMEOUT", packageName + " -> " + newValue, e);
      return false;
    }
  }
}
