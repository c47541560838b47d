/*
 * Launches user-initiated installs, updates and restarts of a package's release, and hands the
 * resulting UpdateInfo future to FluentCallbacks. A launcher is made through
 * InstallFlowLauncherProvider, which is given a package name and delegates to
 * InstallFlowLauncherFactory. The factory builds the launcher inside an injection scope so its
 * providers resolve. Before install contacts the update service, it swaps in the package's locally
 * sandboxed APK when LocalApkManager has one. The callback name "install_application" is shared
 * between install and isInstallFlowAvailable.
 */
package com.facebook.oxygen.appmanager.ui.landing.fetch;

import androidx.lifecycle.LifecycleOwner;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.localapk.LocalApkException;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;

/**
 * Starts install or update of one package's release through UpdateServiceClient, and delivers the
 * result to the caller's callback on the main thread, tied to the given lifecycle.
 */
public class InstallFlowLauncher {
  /** Factory which acts as a mutable builder for building new instances of this class. */
  public static class InstallFlowLauncherProvider {
    /**
     * Pushes the given context while constructing, and pops it in finally even if construction
     * throws.
     */
    public static final InstallFlowLauncherProvider createInstance(
        InjectionContext context, Object unused) {
      try {
        InjectorRegistry.enterScope(context);
        return new InstallFlowLauncherProvider(context);
      } finally {
        InjectorRegistry.exitScope();
      }
    }

    InstallFlowLauncherProvider(InjectionContext context) {
      // Requested before the scope is set; resolves through the pushed injector.
      factoryProvider =
          InjectorRegistry.getProvider(
              BindingIds.BindingKeys.INSTALL_FLOW_LAUNCHER_FACTORY, injectionScope);
      injectionScope = new InjectionContext(0, context);
    }

    /**
     * Must be called before build. The last value set wins, and the setter returns this for
     * chaining.
     */
    public InstallFlowLauncherProvider setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    /**
     * checkNotNull throws NullPointerException if no package name was set. Otherwise each call
     * asks the factory for a new launcher.
     */
    public InstallFlowLauncher build() {
      Preconditions.checkNotNull(packageName);
      return factoryProvider.get().create(packageName);
    }

    private String packageName;

    private final Provider<InstallFlowLauncherFactory> factoryProvider;
    private InjectionContext injectionScope;
  }

  public InstallFlowLauncher(InjectionContext context, String packageName) {
    // Requested before the scope is set; they resolve through the pushed injector.
    updateInfoProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, injectionScope);
    flowProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, injectionScope);
    localApkProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCAL_APK_MANAGER, injectionScope);
    injectionScope = new InjectionContext(0, context);
    this.packageName = packageName;
  }

  /**
   * Asks FluentCallbacks whether anything is registered under the name install gives its future.
   * The two strings must stay equal for this check to see install's work.
   */
  public boolean isInstallFlowAvailable() {
    return flowProvider.get().hasListeners("install_application");
  }

  public void install(
      ReleaseInfo releaseInfo, FutureCallback<UpdateInfo> callback, LifecycleOwner lifecycle, Extras extras) {
    // When a local APK is registered, its sandbox copy must exist on disk. A missing file fails
    // the callback right away, on the calling thread, and no release request is made.
    if (localApkProvider.get().hasLocalApk(packageName)) {
      File source = new File(localApkProvider.get().getSandboxPath(packageName));
      if (!source.exists()) {
        callback.onFailure(new LocalApkException(packageName));
        return;
      }
      try {
        // The extras are rebuilt with the APK's canonical path added as the prefetched APK URI,
        // keeping every key the caller passed.
        extras =
            UpdateInfo.newBuilder()
                .putAll(extras)
                .setPrefetchedApkUri(source.getCanonicalPath())
                .build();
      } catch (IOException e) {
        callback.onFailure(new LocalApkException(packageName));
        return;
      }
    }

    ListenableFuture<UpdateInfo> updateInfoFuture;

    // A missing "flow" key defaults to INSTALL's int, so plain extras install. Any value that maps
    // to another flow goes to updateRelease instead.
    int launcherFlow = extras.getInt("flow", UpdateInfoContract.Flow.INSTALL.asInt());
    UpdateInfoContract.Flow flow = UpdateInfoContract.Flow.fromInt(launcherFlow);

    updateInfoFuture =
        flow == UpdateInfoContract.Flow.INSTALL
            ? updateInfoProvider
                .get()
                .installRelease(releaseInfo, UpdateInfoContract.Policy.USER_INITIATED, extras)
            : updateInfoProvider
                .get()
                .updateRelease(releaseInfo, UpdateInfoContract.Policy.USER_INITIATED, extras);

    // The callback is delivered on the UI thread and is tied to the lifecycle owner. It is
    // registered under the same name isInstallFlowAvailable checks.
    flowProvider
        .get()
        .createBuilder(updateInfoFuture)
        .withName("install_application")
        .withOwner(lifecycle)
        .onUiThread()
        .addCallback(callback);
  }

  /**
   * Always calls updateRelease and skips the local APK handling. It registers under
   * "restart_update", so isInstallFlowAvailable does not see it.
   */
  public void restartUpdate(
      ReleaseInfo releaseInfo, FutureCallback<UpdateInfo> callback, LifecycleOwner lifecycle, Extras extras) {
    ListenableFuture<UpdateInfo> updateInfoFuture =
        updateInfoProvider
            .get()
            .updateRelease(releaseInfo, UpdateInfoContract.Policy.USER_INITIATED, extras);
    flowProvider
        .get()
        .createBuilder(updateInfoFuture)
        .withName("restart_update")
        .withOwner(lifecycle)
        .onUiThread()
        .addCallback(callback);
  }

  /**
   * Fixed per launcher; every call works on this one package.
   */
  private final String packageName;
  private final Provider<UpdateServiceClient> updateInfoProvider;
  private final Provider<FluentCallbacks> flowProvider;
  private final Provider<LocalApkManager> localApkProvider;
  private InjectionContext injectionScope;
}
