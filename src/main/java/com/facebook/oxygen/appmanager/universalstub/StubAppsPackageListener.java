/*
 * Resolves conflicts between universal stub packages and the apps they stand in for when such an
 * app arrives on the device. Install events, and change events for apps that are installed and
 * enabled, all go through onPackageInstalled2. It looks up the app's compatible stubs in
 * StubPackageMappings and checks which are present. Depending on a feature flag, it then either
 * disables each present stub or asks the stub, through its content provider, to redirect to the
 * new app. Dependencies are reached through providers, and the update, delete and second change
 * callbacks only write debug logs.
 */
package com.facebook.oxygen.appmanager.universalstub;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.installer.SetPackageStateHelper;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;
import com.facebook.oxygen.sdk.app.stub.provider.StubProviderContract;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens for package changes events and resolves the Universal Stub conflicts, when they arise.
 */
public class StubAppsPackageListener implements DeltaPackageListener, FusedPackageListener {

  /**
   * The two ways a present stub can be resolved; REDIRECT is chosen only when the redirection flag
   * is on, otherwise DISABLE.
   */
  private enum Action {
    DISABLE,
    REDIRECT
  }

  // Dependencies
  private final Provider<Context> contextProvider;
  private final Provider<AnalyticsLogger> analyticsLoggerProvider;
  private final Provider<ThreadEnforcer> stubDisablerProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<SetPackageStateHelper> appInstallerProvider;
  private final Provider<SharedPreferences> preferencesProvider;
  private final Provider<FeatureFlags> featureFlagsProvider;
  private final Provider<PackageEnumerator> packageEnumeratorProvider;

  /**
   * Analytics parameter names used by logChoice; as called from onPackageInstalled2, stub_choice
   * carries the previously saved choice and user_choice the newly installed app.
   */
  private final String stubChoiceKey = "stub_choice";
  private final String userChoiceKey = "user_choice";

  private InjectionContext injectionContext;

  /**
   * Shared listener built lazily by getInstance; volatile, so a thread that reads it as non-null
   * also sees the fields set by the constructor.
   */
  private static volatile StubAppsPackageListener instance;

  /**
   * Builds the shared listener under the class lock. The injector taken from eulog is the current
   * scope only while the constructor runs, so its provider lookups resolve in it, and the pooled
   * context is released even if construction throws. If obtain returns null, nothing is built and
   * the current value, possibly null, is returned.
   */
  public static final StubAppsPackageListener getInstance(final InjectionContext eulog, final Object _params) {
    if (instance == null) {
      synchronized (StubAppsPackageListener.class) {
        final PooledInjectionContext mInjectionCtx_1 = PooledInjectionContext.obtain(instance, eulog);
        if (mInjectionCtx_1 != null) {
          try {
            final InjectionContext eget = eulog.getInjector();
            try {
              InjectorRegistry.enterScope(eget);
              instance = new StubAppsPackageListener(eget);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            mInjectionCtx_1.release();
          }
        }
      }
    }

    return instance;
  }

  /**
   * Only looks up providers here; each method obtains the actual dependency through get() at the
   * point it needs it.
   */
  public StubAppsPackageListener(final InjectionContext eulog) {
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injectionContext);
    analyticsLoggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.injectionContext);
    stubDisablerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, this.injectionContext);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
    appInstallerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SET_PACKAGE_STATE_HELPER, this.injectionContext);
    preferencesProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
    featureFlagsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, this.injectionContext);
    packageEnumeratorProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this.injectionContext);
    this.injectionContext = new InjectionContext(0, eulog);
  }

  /**
   * Fills in both package names and sends the event only when the builder reports it is sampled;
   * unsampled events are dropped without being logged.
   */
  private void logChoice(
      EventType event,
      String stubPackage,
      String appPackage) {
    EventBuilder logger = analyticsLoggerProvider.get().log(event);

    if (logger.isSampled()) {
      logger.addParam(stubChoiceKey, stubPackage);
      logger.addParam(userChoiceKey, appPackage);
      logger.log();
    }
  }

  /**
   * Synchronized so install events from this listener and from the update-info listener are
   * handled one at a time. Example: installing com.facebook.orca maps to the orca and mlite stubs;
   * if only com.facebook.mlite.stub is present, just that stub is disabled or told to redirect to
   * com.facebook.orca.
   */
  @Override
  public synchronized void onPackageInstalled2(final String installedAppPackageName) {
    DebugLogger.debug("StubAppsPackageListener", "onPackageInstalled() packageName=%s", installedAppPackageName);

    // Get a list of compatible stubs that need to be disabled if present.
    ImmutableCollection<String> appCompatibleStubPackages =
        StubPackageMappings.appToStubPackages.get(installedAppPackageName);

    // The multimap returns an empty collection for unknown keys, so any package that is not a
    // mapped app, stubs included, stops here.
    if (appCompatibleStubPackages.isEmpty()) {
      // The installed package is not an app.
      return;
    }

    // Check if there are any compatible stubs that are present and hence need to be disabled.
    List<String> installedCompatibleStubPackages = new ArrayList<>();
    Iterator<String> it = appCompatibleStubPackages.iterator();
    while (it.hasNext()) {
      String stubPackage = it.next();

      // Check if the user has already made a choice between this app's and
      // stub's activity. If the user made a different choice on a previous
      // app installation, log it.
      String redirectedPackageKey = "universal_stub/choice/" + stubPackage;
      // A saved choice under universal_stub/choice/ plus the stub name that names a different app
      // is only logged; it does not change what is done to the stub below.
      String redirectedPackage = preferencesProvider.get().getString(redirectedPackageKey, null);
      if (redirectedPackage != null && !redirectedPackage.equals(installedAppPackageName)) {
        logChoice(
            AppManagerEvents.UniversalStubEvents.alternativeAppEvent,
            redirectedPackage,
            installedAppPackageName
        );
      }

      // Check if the compatible stub is present.
      Optional<PackageInfo> packageInfo =
          packageEnumeratorProvider
              .get()
              .getFilteredPackageInfo(
                  stubPackage,
                  PackageEnumerator.PackageFilter.INCLUDE_ALL,
                  0 /* flags */);

      // Only presence matters; the returned PackageInfo is not otherwise used.
      if (packageInfo.isPresent()) {
        installedCompatibleStubPackages.add(stubPackage);
      }
    }
    if (installedCompatibleStubPackages.isEmpty()) {
      // Nothing to be done.
      return;
    }

    // Several present stubs are reported as a warning, but processing continues and the loop below
    // still acts on each of them.
    if (installedCompatibleStubPackages.size() > 1) {
      // This is an error case where the user's device contains multiple universal
      // stubs.
      errorReporterProvider.get().logWarning(
          "DETECTING_SINGLE_UNIVERSAL_STUB_ERROR",
          "Multiple Universal Stubs detected: "+installedCompatibleStubPackages.toString());
    }
    for (String installedStubPackageName : installedCompatibleStubPackages) {
      // The flag is read once per stub, so each stub gets whichever action the flag gives at the
      // moment it is reached.
      Action action = featureFlagsProvider.get().isEnabled("appmanager_universal_stub_redirection")
              ? Action.REDIRECT
              : Action.DISABLE;
      DebugLogger.debug("StubAppsPackageListener", "onPackageInstalled() performing action=%s on installedStubPackageName=%s", action.name(), installedStubPackageName);
      if (action == Action.DISABLE) {
        disablePackage(installedStubPackageName);
      } else if (action == Action.REDIRECT) {
        saveRedirection(installedStubPackageName, installedAppPackageName);
      }
    }
  }

  @Override
  public void onPackageUpdated2(final String packageName) {
    DebugLogger.debug("StubAppsPackageListener", "onPackageUpdated(): package=%s", packageName);
  }

  @Override
  public void onPackageDeleted2(final String packageName) {
    DebugLogger.debug("StubAppsPackageListener", "onPackageDeleted(): package=%s", packageName);
  }

  @Override
  public void onPackageChanged2(final String packageName) {
    DebugLogger.debug("StubAppsPackageListener", "onPackageChanged(): package=%s", packageName);
  }

  /**
   * Passes on only mapped apps that are installed and enabled, so an app that is disabled never
   * causes its stubs to be disabled or redirected.
   */
  @Override
  public void onPackageChanged(final String packageName) {
    DebugLogger.debug("StubAppsPackageListener", "onPackageEvent(): packageName=%s", packageName);

    if (StubPackageMappings.appToStubPackages.get(packageName).isEmpty()) {
      // The package is not an app.
      return;
    }

    Optional<PackageInfo> packageInfo =
        packageEnumeratorProvider
            .get()
            .getFilteredPackageInfo(
                packageName, PackageEnumerator.PackageFilter.INCLUDE_ALL, 0 /* flags */);
    if (!packageInfo.isPresent()) {
      // The package is not currently installed.
      return;
    }

    if (!packageInfo.get().applicationInfo.enabled) {
      // The package is not currently enabled.
      return;
    }

    // Reuses the install path, so an app that becomes enabled is treated as if it had just been
    // installed.
    this.onPackageInstalled2(packageName);
  }

  private void disablePackage(final String stubPackageName) {
    // Asserts the call is off the main thread; since this is reached from onPackageInstalled2
    // whenever the flag is off, that method must then be called off the main thread as well.
    stubDisablerProvider.get().assertNotMainThread();

    // Marks the stub COMPONENT_ENABLED_STATE_DISABLED through the helper; the stub stays
    // installed.
    appInstallerProvider
        .get()
        .setPackageState(stubPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
  }

  private void saveRedirection(
      String stubPackage,
      String redirectedPackage) {
    // Calls setRedirection on the stub's own content provider, with the app package as its
    // argument; a null Bundle counts as failure and is only logged as a warning, with no retry.
    Bundle result = contextProvider.get().getContentResolver()
        .call(StubProviderContract.buildUri(stubPackage), "setRedirection", redirectedPackage, null);
    if (result == null) {
      errorReporterProvider.get().logWarning(
          "UPDATING_REDIRECTION_FAILED",
          "Failed to save redirect to " + redirectedPackage);
    }
  }
}
