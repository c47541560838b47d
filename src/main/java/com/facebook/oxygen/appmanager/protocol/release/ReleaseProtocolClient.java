package com.facebook.oxygen.appmanager.protocol.release;

import android.content.SharedPreferences;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.configuration.deviceprofile.DeviceProfileData;
import com.facebook.oxygen.appmanager.configuration.deviceprofile.DeviceProfileProvider;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenParams;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore;
import com.facebook.oxygen.appmanager.protocol.common.FileHolder;
import com.facebook.oxygen.appmanager.protocol.common.FirstPartyInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilterer;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseTagsRequest;
import com.facebook.oxygen.appmanager.protocol.common.StringHolder;
import com.facebook.oxygen.appmanager.protocol.common.ZeroRatingRequest;
import com.facebook.oxygen.appmanager.sso.StringPair;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.List;

/**
 * Client for the release protocol server.
 */
public class ReleaseProtocolClient {
  private final Provider<InitGate> initGate;
  private final Provider<ApiMethodCaller> gatekeeperFetcher;
  private final Provider<DeviceCountMethod> countMethod;
  private final Provider<ReleaseDeviceRequestFactory> profileMethod;
  private final Provider<DeviceInfoRequestFactory> lookupMethod;
  private final Provider<ReleaseQueryRequestFactory> releaseListMethod;
  private final Provider<StubMapRequest> stubMapMethod;
  private final Provider<FirstPartyReportMethod> reportMethod;
  private final Provider<ReleaseQueryRequestFactory> filteredReleaseListMethod;
  private final Provider<EligibilityTokenMethod> tokenMethod;
  private final Provider<ReleaseTagsMethod> releaseTagsMethod;
  private final Provider<FileHashMethod> fileMethod;
  private final Provider<AppInfoMethod> appInfoMethod;
  private final Provider<ListeningExecutorService> executor;
  private final Provider<ThreadEnforcer> threadChecker;
  private final Provider<DeviceProfileProvider> profileProvider;
  private final Provider<ReleaseFilterer> releaseFilterer;
  private final Provider<SharedPreferences> preferences;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<NetworkExceptionManager> networkExceptionManager;
  private final Provider<EligibilityTokenStore> tokenStore;
  private InjectionContext injectionContext;

  /**
   * The injector scope is entered before construction and always left in the finally block, even
   * if the constructor throws.
   */
  public static final ReleaseProtocolClient create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ReleaseProtocolClient(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Each dependency is looked up by binding id through a lazy provider; none is fetched while the
   * client is constructed.
   */
  public ReleaseProtocolClient(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.initGate = InjectorRegistry.getLazy(BindingIds.BindingKeys.initGate, injectionContext);

    this.gatekeeperFetcher =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.apiMethodCallerId, injectionContext);

    this.countMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNT_METHOD_ID, injectionContext);

    this.profileMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PROFILE_METHOD_ID, injectionContext);

    this.lookupMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.LOOKUP_METHOD_ID, injectionContext);

    this.releaseListMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_LIST_METHOD_ID, injectionContext);

    this.stubMapMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.STUB_MAP_METHOD_ID, injectionContext);

    this.reportMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.REPORT_METHOD_ID, injectionContext);

    this.filteredReleaseListMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_LIST_METHOD_ID, injectionContext);

    this.tokenMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.TOKEN_METHOD_ID, injectionContext);

    this.releaseTagsMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_TAGS_METHOD_ID, injectionContext);

    this.fileMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FILE_METHOD_ID, injectionContext);

    this.appInfoMethod =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_METHOD_ID, injectionContext);

    this.executor =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext);

    this.threadChecker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.THREAD_ENFORCER, injectionContext);

    this.profileProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_PROFILE_PROVIDER, injectionContext);

    this.releaseFilterer =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_FILTERER_ID, injectionContext);

    this.preferences =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);

    this.errorReporter =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);

    this.networkExceptionManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injectionContext);

    this.tokenStore =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ELIGIBILITY_TOKEN_STORE, injectionContext);
  }

  /**
   * Gets the stub-to-package map.
   *
   * @return the stub mapping
   */
  public ImmutableMap<String, String> getStubMap() {
    // Every blocking call first checks that it is off the main thread and waits for init. The
    // fetch below returns its result synchronously.
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      // A failed profile sync must not stop the stub-map fetch. Network errors are dropped
      // silently; other errors are logged and then dropped too.
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    // Copied into an ImmutableMap, so callers cannot change the map held by StubMap.
    return ImmutableMap.copyOf(gatekeeperFetcher.get()
        .execute(stubMapMethod.get(), null)
        .getStubMap());
  }

  /**
   * Gets the app information from the server.
   *
   * @return the app information
   */
  public StringPair getAppInfo() {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();
    // Unlike most calls here, this fetch does not sync the device profile first.
    return gatekeeperFetcher.get().execute(appInfoMethod.get(), null);
  }

  /**
   * Gets the app information from the server, asynchronously
   *
   * @return the app information
   */
  public ListenableFuture<StringPair> getAppInfoAsync() {
    // getAppInfo runs on the background executor, so its main-thread check passes there. Any
    // failure comes back through the future.
    return executor.get().submit(new AppInfoCallable(this));
  }

  /**
   * Gets a list of tags associated with a given release
   *
   * @return a list of tags
   */
  public ImmutableList<String> getReleaseTags(ReleaseTagsRequest getTagsRequest) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    return gatekeeperFetcher.get()
        .execute(releaseTagsMethod.get(), getTagsRequest);
  }

  /**
   * Gets a list of tags associated with a given release, asynchronously
   *
   * @return a list of tags
   */
  public ListenableFuture<ImmutableList<String>> getReleaseTagsAsync(
      ReleaseTagsRequest getTagsRequest) {
    // The request is captured now and fetched later on the executor thread.
    return executor.get().submit(new ReleaseTagsCallable(this, getTagsRequest));
  }

  /**
   * Gets the hash of a file from the server.
   *
   * @param file the file whose hash to get
   * @return the file hash
   */
  public String computeFileHash(File file) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();
    FileHolder hashFileRequest = new FileHolder(file);

    // Sync profile (log & suppress failure)
    try {
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    // This fetch returns the hash string itself, with no result object around it.
    return gatekeeperFetcher.get().execute(fileMethod.get(), hashFileRequest);
  }

  /**
   * Shared by getReleases and getFilteredReleases; only the ApiMethod differs.
   */
  private List<ReleaseInfo> queryReleases(
      ReleaseQuery query,
      ApiMethod<ReleaseQuery, ReleaseQueryResult> queryMethod) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      // Get the current (cached if available) profile hash
      String currentHash = syncDeviceProfile().hash;

      // Set the hash in the query
      query.setProfileHash(currentHash);
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        // If the sync fails, the query keeps whatever profile hash it already held.
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    // Fetch releases & clear cache if necessary
    ReleaseQueryResult result = gatekeeperFetcher.get().execute(queryMethod, query);
    // If the server does not know the profile, the stored hash is dropped and the profile is
    // uploaded again, so the next query can carry a known hash.
    if (!result.isSynced()) {
      clearProfileHash();
    }

    // Only a non-null token is stored; without one the token store is not touched.
    if (result.getToken() != null) {
      tokenStore.get().storeToken(result.getToken());
    }

    // Filter results & return
    ImmutableList<ReleaseInfo> rawReleases = result.getReleases();
    // Raw releases are filtered against the same query, so callers never get the unfiltered list.
    return releaseFilterer.get().filter(query, rawReleases);
  }

  /**
   * Gets the latest versions of the requested releases
   *
   * @return a list of releases and the latest versions
   */
  public List<ReleaseInfo> fetchReleases(ReleaseQuery query) {
    return queryReleases(query, releaseListMethod.get());
  }

  /**
   * Gets the latest versions of the requested releases through the release-updates request
   *
   * @return a list of releases and the latest versions
   */
  public List<ReleaseInfo> getFilteredReleases(ReleaseQuery query) {
    return queryReleases(query, filteredReleaseListMethod.get());
  }

  /**
   * Removing the stored hash makes the following syncDeviceProfile see a mismatch and upload
   * again. apply() writes asynchronously, but the in-memory preferences already lack the key when
   * that read happens. Errors are logged or dropped as in the callers and never thrown.
   */
  private void clearProfileHash() {
    try {
      // Clear the current hash
      preferences.get()
          .edit()
          .remove("/oxygen/app_manager/last_sent_deviceprofile_hash")
          .apply();

      // Request new value
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }
  }

  /**
   * Gets the device count from the server
   *
   * @return the device count
   */
  public int getDeviceCount() {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    return gatekeeperFetcher.get()
        .execute(countMethod.get(), null);
  }

  /**
   * Gets the device profile from the cache/provider, and uploads it as necessary.
   *
   * @return the synced profile
   */
  public DeviceProfileData syncDeviceProfile() {
    // The profile is uploaded only when its hash differs from the last one sent. A missing stored
    // hash differs from any non-null profile hash.
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();
    String storedHash =
        preferences.get().getString("/oxygen/app_manager/last_sent_deviceprofile_hash",
            null);
    DeviceProfileData profileData = profileProvider.get().getProfile();
    if (!Objects.equal(profileData.hash, storedHash)) {
      uploadProfile(profileData);
      // The hash is saved only after uploadProfile returns, so a failed upload keeps the old value
      // and the next sync tries again. commit() writes synchronously here, unlike the apply() in
      // clearProfileHash.
      preferences.get()
          .edit()
          .putString("/oxygen/app_manager/last_sent_deviceprofile_hash",
              profileData.hash)
          .commit();
    }
    // Returned even when nothing was uploaded, so callers can read the current hash.
    return profileData;
  }

  /**
   * Uploads the device-profile to the Release Protocol server.
   *
   * @param profileData the profile data to upload
   */
  public void uploadProfile(DeviceProfileData profileData) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();
    // Only the profile is sent; its hash is tracked by syncDeviceProfile.
    gatekeeperFetcher.get().execute(profileMethod.get(), profileData.profile);
  }

  /**
   * Looks up the value the server holds for the given signature
   *
   * @param encodedSignature the encoded signature to look up
   * @return the server's answer
   */
  public String resolveAppKey(String encodedSignature) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();
    // This lookup does not sync the profile first.
    return gatekeeperFetcher.get()
        .execute(lookupMethod.get(), encodedSignature);
  }

  /**
   * Reports the given first-party devices to the server
   *
   * @param firstPartyDevices the devices to report
   * @return an object encapsulating the server response
   */
  public FirstPartyInfo getFirstPartyInfo(StringHolder firstPartyDevices) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    return gatekeeperFetcher.get()
        .execute(reportMethod.get(), firstPartyDevices);
  }

  /**
   * Attempts to fetch an {@code EligibilityToken}
   *
   * @param tokenRequest a request asking for a token
   * @return the eligibility token, or {@code null}
   */
  public EligibilityToken fetchEligibilityToken(TokenParams tokenRequest) {
    threadChecker.get().assertNotMainThread();
    initGate.get().awaitInitialized();

    // Sync profile (log & suppress failure)
    try {
      syncDeviceProfile();
    } catch (Throwable ioe) {
      // Only log errors that are not network-related
      if (!networkExceptionManager.get().isNetworkException(ioe)) {
        errorReporter.get().logError("OkhttpRequestExecutor_PROFILE_FAILURE", ioe);
      }
    }

    EligibilityToken token = gatekeeperFetcher.get()
        .execute(tokenMethod.get(), tokenRequest);
    // Null means no token was issued. Only a non-null token is stored, and null is still returned
    // to the caller.
    if (token != null) {
      tokenStore.get().storeToken(token);
    }

    return token;
  }

  /**
   * Attempts to fetch an {@code EligibilityToken} asynchronously
   *
   * @param tokenRequest a request asking for a token
   * @return the eligibility token, or {@code null}
   */
  public ListenableFuture<EligibilityToken> fetchEligibilityTokenAsync(
      TokenParams tokenRequest) {
    // The token is fetched and stored on the executor thread; a null token completes the future
    // with null.
    return executor.get().submit(new TokenCallable(this, tokenRequest));
  }

  /**
   * Asks, on the executor, which of the requested packages are zero rated.
   *
   * @param request the packages, with their signature hashes
   * @return the zero-rated package names
   */
  public ListenableFuture<ImmutableList<String>> requestZeroRatedPackages(
      ZeroRatingRequest request) {
    return executor.get().submit(
        () -> gatekeeperFetcher.get().execute(new ZeroRatingMethod(), request));
  }
}
