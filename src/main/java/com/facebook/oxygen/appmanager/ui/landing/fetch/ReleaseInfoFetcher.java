/*
 * Finds the release to install for a package by asking the release protocol server. There are two
 * paths. A package with a local APK is queried by a filter built from the APK file itself, with a
 * local fallback if the server call fails. Otherwise the preloaded app's entry gives a
 * stub-install query. Both paths narrow the server's list to the matching package and keep the
 * highest version code. fetchReleaseInfoAsync runs the same work on the background executor
 * through ReleaseInfoCallable and delivers the result on the UI thread.
 */
package com.facebook.oxygen.appmanager.ui.landing.fetch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.lifecycle.LifecycleOwner;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ReleaseInfoFetcher {
  /**
   * Pushes the given context while constructing, and pops it in finally even if construction
   * throws.
   */
  public static final ReleaseInfoFetcher createInstance(InjectionContext context, Object unused) {
    try {
      InjectorRegistry.enterScope(context);
      return new ReleaseInfoFetcher(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ReleaseInfoFetcher(InjectionContext context) {
    // Requested before the scope is set; they resolve through the pushed injector.
    this.backgroundExecutor =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionScope);
    this.protocolClientProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injectionScope);
    this.callbacksProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, injectionScope);
    this.preloadedAppManagerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, injectionScope);
    this.errorLoggerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    this.releaseFilterFactoryProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_FILTER_FACTORY, injectionScope);
    this.compressionRegistryProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.COMPRESSION_REGISTRY, injectionScope);
    this.packageManagerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    this.localApkProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCAL_APK_MANAGER, injectionScope);
    this.injectionScope = new InjectionContext(0, context);
  }

  /**
   * Runs synchronously, including the network request. The local APK path takes precedence. A
   * package with neither a local APK nor a preloaded app entry throws NullPointerException from
   * checkNotNull.
   */
  public Optional<ReleaseInfo> fetchReleaseInfo(String packageName) throws IOException {
    if (localApkProvider.get().hasLocalApk(packageName)) {
      return fetchLocalApkReleaseInfo(packageName);
    } else {
      final PreloadedApp preloadedApp =
          Preconditions.checkNotNull(preloadedAppManagerProvider.get().getPreloadedApp(packageName));
      return fetchPreloadedReleaseInfo(preloadedApp);
    }
  }

  /**
   * The callback is bound to the lifecycle owner and receives results on the UI thread. The
   * callback name is the prefix with the package name appended directly, so "pkg" gives
   * "fetch_release_infopkg".
   */
  public void fetchReleaseInfoAsync(
      final String packageName, FutureCallback<Optional<ReleaseInfo>> callback, LifecycleOwner lifecycle) {
    ListenableFuture<Optional<ReleaseInfo>> future = fetchReleaseInfoFuture(packageName);
    callbacksProvider
        .get()
        .createBuilder(future)
        .withName("fetch_release_info" + packageName)
        .withOwner(lifecycle)
        .onUiThread()
        .addCallback(callback);
  }

  /**
   * Queries with the STUB_INSTALL flow, the filter the factory derives for this package, and the
   * compression algorithms this device supports.
   */
  public Optional<ReleaseInfo> fetchPreloadedReleaseInfo(final PreloadedApp preloadedApp)
      throws IOException {

    ReleaseFilter filter =
        releaseFilterFactoryProvider.get().getFilterForPackage(preloadedApp.packageName);

    ReleaseQuery.Builder rootStep = ReleaseQuery.newBuilder();

    ReleaseQuery.Builder finalStep =
        rootStep
            .setFlow(ProtocolConstants.ReleaseQueryFlow.STUB_INSTALL)
            .setCompressions(compressionRegistryProvider.get().getSupportedAlgorithms())
            .setFilter(filter);

    ReleaseQuery queryBuilder = finalStep.build();
    List<ReleaseInfo> releases = protocolClientProvider.get().fetchReleases(queryBuilder);
    return selectMatchingRelease(releases, preloadedApp.packageName);
  }

  /**
   * Runs fetchReleaseInfo on the background executor, so any thrown exception becomes the future's
   * failure.
   */
  private ListenableFuture<Optional<ReleaseInfo>> fetchReleaseInfoFuture(final String packageName) {
    return backgroundExecutor.get().submit(new ReleaseInfoCallable(this, packageName));
  }

  /**
   * Copies the APK into the sandbox and reads its package info. It then asks the server for
   * releases matching that exact APK; a copy or parse failure gives absent with a warning.
   */
  private Optional<ReleaseInfo> fetchLocalApkReleaseInfo(String packageName) throws IOException {
    File localApkFile;
    localApkFile = localApkProvider.get().copyApkToSandbox(packageName);
    if (localApkFile == null) {
      errorLoggerProvider
          .get()
          .logWarning(
              "ReleaseInfoFetcher_INVALID_LOCAL_APK", " localApkFile is null (" + packageName + ")");
      return Optional.absent();
    }

    // Both the archive info and its applicationInfo are needed, because the filter reads the
    // target SDK from applicationInfo.
    PackageInfo packageInfo = getLocalPackageInfo(localApkFile);
    if (packageInfo == null || packageInfo.applicationInfo == null) {
      errorLoggerProvider
          .get()
          .logWarning(
              "ReleaseInfoFetcher_INVALID_LOCAL_APK",
              "packageInfo is null or missing (" + packageName + ")");
      return Optional.absent();
    }

    int versionCode = packageInfo.versionCode;
    int targetSdk = packageInfo.applicationInfo.targetSdkVersion;
    // Identifies the signer by the SHA-1 of the first signature, Base64 encoded, which is why
    // getLocalPackageInfo requests signatures.
    String certHash = HashUtil.sha1Base64(packageInfo.signatures[0].toByteArray());

    ReleaseFilter filter =
        ReleaseFilter.create(packageName, ImmutableList.of(), certHash, null, targetSdk, versionCode);

    ReleaseQuery.Builder rootStep = ReleaseQuery.newBuilder();

    ReleaseQuery.Builder finalStep =
        rootStep
            .setFlow(ProtocolConstants.ReleaseQueryFlow.PREFETCHED_APK_INSTALL)
            .setCompressions(ImmutableSet.of())
            .setFilter(filter);
    // The 10 second limit applies only when the local APK is usable, which is also the only case
    // where a failure has a local fallback.
    if (localApkProvider.get().isUsable(packageName)) {
      finalStep.setTimeoutSeconds(10);
    }
    ReleaseQuery queryBuilder = finalStep.build();

    List<ReleaseInfo> releases;
    // Any exception from the server call is caught here, not just IOException.
    try {
      releases = protocolClientProvider.get().fetchReleases(queryBuilder);
    } catch (Exception e) {
      if (!localApkProvider.get().isUsable(packageName)) {
        // Rethrowing the caught Exception compiles because Java rethrows only the checked types
        // the try block can actually throw.
        throw e;
      }
      // Fallback: the release info LocalApkManager derives for the package is used as is, without
      // selectMatchingRelease; null gives absent with a warning.
      ReleaseInfo localReleaseInfo = localApkProvider.get().fetchReleaseInfo(packageName);
      if (localReleaseInfo == null) {
        errorLoggerProvider
            .get()
            .logWarning(
                "ReleaseInfoFetcher_INVALID_LOCAL_APK",
                "localReleaseInfo is null (" + packageName + ")");
        return Optional.absent();
      }
      return Optional.of(localReleaseInfo);
    }
    return selectMatchingRelease(releases, packageName);
  }

  /**
   * Parses the APK file without installing it. PackageManager returns null if the archive cannot
   * be parsed.
   */
  private PackageInfo getLocalPackageInfo(File localApkFile) {
    return packageManagerProvider
        .get()
        .getPackageArchiveInfo(
            localApkFile.getAbsolutePath(),
            PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
  }

  /**
   * An empty list gives absent without any warning. Only releases whose package name equals the
   * requested one exactly are kept; none gives a warning and absent. Several give a warning, and
   * the highest version code still wins.
   */
  private Optional<ReleaseInfo> selectMatchingRelease(
      List<ReleaseInfo> releases, String packageName) {
    if (releases.isEmpty()) {
      return Optional.absent();
    }
    List<ReleaseInfo> matchingReleases = new ArrayList<>();
    for (ReleaseInfo releaseInfo : releases) {
      if (releaseInfo.packageName.equals(packageName)) {
        matchingReleases.add(releaseInfo);
      }
    }
    if (matchingReleases.isEmpty()) {
      errorLoggerProvider
          .get()
          .logWarning(
              "ReleaseInfoFetcher_NO_MATCHING_PACKAGE_NAME_RETURNED",
              "Package name: " + packageName + " not in list of returned packages");
      return Optional.absent();
    }
    if (matchingReleases.size() > 1) {
      errorLoggerProvider
          .get()
          .logWarning(
              "ReleaseInfoFetcher_MULIPLE_PACKAGES_RETURNED",
              "Package name: "
                  + packageName
                  + " packagesCount: "
                  + matchingReleases.size());
    }

    return Optional.of(selectLatestRelease(matchingReleases));
  }

  private final Provider<ListeningExecutorService> backgroundExecutor;
  private final Provider<ReleaseProtocolClient> protocolClientProvider;
  private final Provider<FluentCallbacks> callbacksProvider;
  private final Provider<PreloadedAppManager> preloadedAppManagerProvider;
  private final Provider<ErrorLogger> errorLoggerProvider;
  private final Provider<ReleaseFilterFactory> releaseFilterFactoryProvider;
  private final Provider<CompressionRegistry> compressionRegistryProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<LocalApkManager> localApkProvider;
  private InjectionContext injectionScope;

  /**
   * The list must be non-empty, or Collections.max throws NoSuchElementException. For version
   * codes 41, 45 and 43, the release with 45 is returned.
   */
  public ReleaseInfo selectLatestRelease(List<ReleaseInfo> releases) {
    return Collections.max(releases, new VersionCodeComparator(this));
  }
}
