/*
 * Builds a JSON record of each preloaded package plus three SDK packages, stores it through
 * SnapshotStore and asks SnapshotAnalyticsLogger to send it. The low-priority init hook calls run.
 * If a snapshot is already stored, run only retries logging it; otherwise it builds one from
 * PackageManager and PackageEnumerator data, saves it, enables the SnapshotLoggedFlag receiver on
 * first storage and then logs. Collaborators are obtained through providers bound to a scoped
 * injection context. A single instance is shared through a double-checked static field.
 */
package com.facebook.oxygen.appmanager.configuration.preloadstate;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.stats.StatsFactory;
import com.facebook.crudolib.stats.StatsOptions;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes a JSON snapshot of the preloaded packages on low-priority init, stores it once and hands
 * it to {@link SnapshotAnalyticsLogger}.
 */
public class PreloadSnapshotRegistry implements LowPriorityInitializer {
  private static final String TAG = "PreloadSnapshotRegistry";

  private final Provider<Context> context;
  private final Provider<SnapshotStore> snapshotStore;
  private final Provider<SnapshotAnalyticsLogger> snapshotLogger;
  private final Provider<PreloadedAppManager> preloadedApps;
  private final Provider<PackageManager> packageManager;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext scopedInjectionContext;

  /**
   * Volatile so that the unlocked null check in getInstance sees an instance fully constructed by
   * another thread.
   */
  private volatile static PreloadSnapshotRegistry instance;

  public static final PreloadSnapshotRegistry getInstance(
      final InjectionContext injectionContext,
      final Object unused) {
    // Double-checked locking: once the instance exists, callers return it without taking the lock.
    if (instance == null) {
      synchronized (PreloadSnapshotRegistry.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            // The instance is built from the application injector, not from the context the caller
            // passed in.
            InjectionContext mainInjectionContext = injectionContext.getApplicationInjector();
            try {
              // The scope is entered only around construction, and the finally block exits it even
              // if the constructor throws.
              InjectorRegistry.enterScope(mainInjectionContext);
              instance = new PreloadSnapshotRegistry(mainInjectionContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public PreloadSnapshotRegistry(final InjectionContext injectionContext) {
    scopedInjectionContext = new InjectionContext(0, injectionContext);
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, scopedInjectionContext);
    snapshotStore = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.SNAPSHOT_STORE_ID,
        scopedInjectionContext);
    snapshotLogger = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.SNAPSHOT_ANALYTICS_LOGGER_ID,
        scopedInjectionContext);
    preloadedApps = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.PRELOADED_APP_MANAGER,
        scopedInjectionContext);
    packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, scopedInjectionContext);
    packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, scopedInjectionContext);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, scopedInjectionContext);
  }

  @Override
  public void run() {
    DebugLogger.debug(TAG, "onLowPriorityInit()");
    ensureSnapshot();
  }

  private void ensureSnapshot() {
    // A stored snapshot is never rebuilt; only its logging is retried, for example after an
    // earlier attempt returned early because restricted mode was on.
    if (snapshotStore.get().hasSnapshot()) {
      if (!snapshotStore.get().isSnapshotLogged()) {
        snapshotLogger.get().logSnapshotEvent(false);
      }
      return;
    }

    final String snapshotData;
    try {
      snapshotData = buildSnapshot();
    } catch (final Exception ex) {
      DebugLogger.error(TAG, "Failed to get a snapshot.", ex);
      errorReporter.get().logError("PreloadSnapshotRegistry_SNAPSHOT_CREATION_FAILED", ex);
      return;
    }

    // Order matters here: logSnapshotEvent returns early when no snapshot is stored, and
    // ensureReceiverEnabled must write the first-snapshot flag before the logger reads
    // isFirstSnapshot.
    snapshotStore.get().saveSnapshot(snapshotData);
    ensureReceiverEnabled();
    snapshotLogger.get().logSnapshotEvent(false);
  }

  // The first time the flag receiver is found not enabled, the snapshot is marked as the first
  // one stored on this device and the receiver gets enabled.
  private void ensureReceiverEnabled() {
    final ComponentName snapshotLoggedFlag =
        new ComponentName(context.get(), SnapshotLoggedFlag.class);
    // Any state other than explicitly enabled, including the default state, counts as disabled.
    final boolean receiverDisabled =
        packageManager.get().getComponentEnabledSetting(snapshotLoggedFlag) !=
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    if (receiverDisabled) {
      snapshotStore.get().markFirstSnapshotStored();
      // DONT_KILL_APP keeps the running process alive while the component state changes.
      packageManager.get().setComponentEnabledSetting(snapshotLoggedFlag, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
  }

  private String buildSnapshot() {
    final StatsBuilder root = StatsFactory.getInstance().createBuilder();
    root.setOptions(StatsOptions.defaults());
    // The keys are copied into a HashSet so the three SDK packages can be added without
    // duplicates; if the preloaded map already holds the installer package, the set still holds it
    // once and only one map is written for it.
    final Set<String> preloadPackageNames =
        new HashSet<>(preloadedApps.get().getPreloadedApps().keySet());

    // Also include these packages when they aren't among the preloaded apps.
    preloadPackageNames.add(SdkConstants.APP_MANAGER_PACKAGE);
    preloadPackageNames.add(SdkConstants.INSTALLER_PACKAGE);
    preloadPackageNames.add(SdkConstants.SERVICES_PACKAGE);

    // HashSet iteration order is unspecified, so package entries appear in the JSON in no fixed
    // order.
    for (final String packageName : preloadPackageNames) {
      final PackageInfo packageInfo = getPackageInfoOrNull(packageName);
      // Packages that are not installed are skipped rather than written as empty maps.
      if (packageInfo == null) { // Ie. {@link NameNotFoundException} in the line above
        continue;
      }
      addPackageInfo(root.addMap(packageName), packageInfo);
    }
    final StringWriter jsonWriter = new StringWriter();
    try {
      // Serializes the whole builder tree into JSON text, which SnapshotStore persists as a single
      // string.
      root.writeTo(jsonWriter);
    } catch (IOException e) {
      // A StringWriter does not fail.
      throw new java.io.UncheckedIOException(e);
    }
    return jsonWriter.toString();
  }

  private void addPackageInfo(final StatsBuilder nested, final PackageInfo packageInfo) {
    // is_preloaded comes from PackageEnumerator's own preinstall check, so an SDK package added
    // above can appear with false.
    final boolean isPreload = packageEnumerator.get().isPreinstalled(packageInfo);
    nested.put("is_preloaded", isPreload);
    nested.put("version_code", packageInfo.versionCode);
    nested.put("version_name", packageInfo.versionName);
    nested.put("apk_path", packageInfo.applicationInfo.sourceDir);
    // Both timestamps are PackageInfo values in milliseconds since the epoch.
    nested.put("first_installed", packageInfo.firstInstallTime);
    nested.put("last_updated", packageInfo.lastUpdateTime);
    nested.put("installer_name", packageEnumerator.get().getInstallerPackageName2(packageInfo.packageName));
  }

  private PackageInfo getPackageInfoOrNull(final String packageName) {
    try {
      // GET_META_DATA is passed as the flags argument; a NameNotFoundException for an uninstalled
      // package is turned into null.
      return packageManager.get().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (final PackageManager.NameNotFoundException ignored) {
      return null;
    }
  }
}
