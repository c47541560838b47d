package com.facebook.oxygen.appmanager.nekodirect.service;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectLogger;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Resolves one release for a neko direct install request. It hands that release to the update
 * manager as a user-initiated install carrying the neko direct marker.
 */
public class NekoDirectInstallOperation {
  private final Provider<NekoDirectLogger> store;
  private final Provider<CompressionRegistry> compressionPolicy;
  private final Provider<ReleaseProtocolClient> releaseService;
  private final Provider<NekoDirectMarker> policy;
  private final Provider<UpdateServiceClient> updateManager;
  private InjectionContext injectionContext;

  public static final NekoDirectInstallOperation create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectInstallOperation(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectInstallOperation(InjectionContext injector) {
    this.store =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_LOGGER, injectionContext);
    this.compressionPolicy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.COMPRESSION_REGISTRY, injectionContext);
    this.releaseService =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injectionContext);
    this.policy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injectionContext);
    this.updateManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Requests download of the specified package name with the provided options.
   *
   * <p>Downloads the package with the package name or fails when no matching release is found,
   * or the release does not target Android M or above.
   *
   * @return {@link UpdateInfo} requested to install
   */
  public UpdateInfo install(InstallRequest request) throws InterruptedException, ExecutionException {
    // Log start
    this.store.get().logInit(request.packageName, request.versionCode, request.flags, request.installSessionId);

    // Step 1: Resolve single release (validating request)
    ReleaseInfo release = findRelease(request);
    store.get().logDelete(release, request.installSessionId);

    // Only allow releases targeting Android M (API 23) or above
    if (release.targetSdk < 23) {
      throw new IllegalStateException(
          "Cannot install " + request.packageName + ". App is not targeting Android M or above.");
    }

    // Create the marker, so we can distinguish this install request from others.
    UpdateInfo.UpdateInfoBuilder marker =
        policy.get().createMarkerBuilder().setInstallRequest(true);

    // Bit 1 of the flags indicates whether we should download over metered connections or not.
    if (request.flags != null && (request.flags.intValue() & 1) != 0) {
      // Only the bit with value 1 is read. Null flags or 6 (binary 110) leave metered downloads
      // off, while 5 (binary 101) turns them on.
      marker.setDownloadAllowMetered(true);
    }

    // Step 2: Request installation via UpdateManager
    UpdateInfo updateInfo = updateManager.get()
        .installRelease(release, UpdateInfoContract.Policy.USER_INITIATED, marker.build()).get();
    // Using the same install session id links this log entry to the init entry logged for this
    // request.
    store.get().logTrack(updateInfo, request.installSessionId);

    return updateInfo;
  }

  /**
   * Returns the highest release of the requested package whose version code is at least the
   * requested one. Throws IllegalStateException when none qualifies, including when the service
   * returns nothing.
   */
  private ReleaseInfo findRelease(InstallRequest request) {
    // Query releases of the requested package
    ReleaseFilter filter = ReleaseFilter.newEqualsFilter(
        request.packageName, ImmutableList.of(), null, null, 0, request.versionCode);
    // The query asks for at most one latest release and lists the compression formats this device
    // supports.
    ReleaseQuery query = ReleaseQuery.newBuilder()
        .setFlow(ProtocolConstants.ReleaseQueryFlow.NEKO_INSTALL)
        .setCompressions(compressionPolicy.get().getSupportedAlgorithms())
        .setFilter(filter)
        .setLimit(1)
        .build();
    List<ReleaseInfo> releases = releaseService.get().fetchReleases(query);

    // Select and return the release with the highest version that was requested
    ReleaseInfo highestVersion = null;
    // Results are filtered again here: a release for another package or with a lower version code
    // is ignored even if returned. Example: requested 100, returned 99 and 120 gives 120.
    for (ReleaseInfo releaseInfo : releases) {
      if (releaseInfo.packageName.equals(request.packageName)
          && releaseInfo.versionCode >= request.versionCode
          && (highestVersion == null || highestVersion.versionCode < releaseInfo.versionCode)) {
        highestVersion = releaseInfo;
      }
    }

    if (highestVersion == null) {
      throw new IllegalStateException("No matching releases found (" + releases.size() + " returned)");
    }
    return highestVersion;
  }

  /**
   * Immutable install request. Instances are built only through create, which always supplies a
   * session id.
   */
  public static class InstallRequest {
    public final String packageName;
    public final int versionCode;
    public final String installSessionId;
    public final boolean silent;
    public final Integer flags;

    private InstallRequest(String packageName, int versionCode, String installSessionId, boolean silent, Integer flags) {
      this.packageName = Preconditions.checkNotNull(packageName, "packageName is null");
      Preconditions.checkArgument(versionCode != 0, "version code is 0");
      this.versionCode = versionCode;
      this.installSessionId = Preconditions.checkNotNull(installSessionId, "installSessionId is null");
      this.silent = silent;
      this.flags = flags;
    }

    /**
     * A null session id is replaced with a random UUID, so every request carries a distinct id
     * that the logs can group by.
     */
    public static InstallRequest create(String packageName, int versionCode, String installSessionId, boolean silent, Integer flags) {
      // Ensure each install request has a unique install session id by generating one
      // if the client didn't provide one with the request.
      if (installSessionId == null) {
        installSessionId = UUID.randomUUID().toString();
      }
      return new InstallRequest(packageName, versionCode, installSessionId, silent, flags);
    }
  }
}
