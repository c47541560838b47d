/*
 * Holds the Phoenix engine's settings: the managed package name kept in ManagedPackageStore, the
 * signature expected for that package, the killswitch gate, whether a qualifying preload SDK
 * exists, and the sandbox file paths. Dependencies are reached through Providers, with get()
 * called at each use. getSignature derives its answer from whatever package name is stored, and
 * setPackageName tells the Phoenix core only about real changes.
 */
package com.facebook.oxygen.appmanager.phoenix.config;

import android.annotation.SuppressLint;
import android.content.Context;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.firstparty.signatures.FirstPartySigners;
import com.facebook.oxygen.appmanager.phoenix.store.ManagedPackageStore;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableMap;

import java.io.File;

@SuppressLint("MissingStorageAnnotation")
public class PhoenixConfig {

  private static volatile PhoenixConfig instance;

  /**
   * Maps each package to its expected signature. The three system packages always map to
   * FirstPartySigners.SIGNATURE, and debug builds add six more entries. ImmutableMap.Builder
   * rejects duplicate keys at build(), so each package may appear only once.
   */
  private static final ImmutableMap<String, String> signatureByPackage;
  static {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("com.facebook.appmanager", FirstPartySigners.SIGNATURE);
    builder.put("com.facebook.system", FirstPartySigners.SIGNATURE);
    builder.put("com.facebook.services", FirstPartySigners.SIGNATURE);
    if (DebugFlags.isDebugBuild()) {
      builder.put("com.facebook.katana", "ijxLJi1yGs1JpL-X1SExmchvork");
      builder.put("com.facebook.lite", "ijxLJi1yGs1JpL-X1SExmchvork");
      builder.put("com.facebook.orca", "ijxLJi1yGs1JpL-X1SExmchvork");
      builder.put("com.facebook.mlite", "ijxLJi1yGs1JpL-X1SExmchvork");
      builder.put("com.instagram.android", "xW-31ZG6ZwTfBH_Zj1NTcv6gAhE");
      builder.put("com.instagram.lite", "xW-31ZG6ZwTfBH_Zj1NTcv6gAhE");
    }
    signatureByPackage = builder.build();
  }

  private final Provider<Context> context;
  private final Provider<FeatureFlags> qeConfig;
  private final Provider<PhoenixServiceContract> phoenixCore;
  private final Provider<ManagedPackageStore> packageStore;
  private final Provider<SdkStatusCollector> preloadSdkInfo;
  private InjectionContext injectionContext;

  /**
   * The unlocked null check skips the lock once instance is set, and volatile makes the built
   * object visible to threads that take that path. The scope exit and the pooled release sit in
   * finally blocks, so they run even if construction throws. If obtain returns null, nothing is
   * built and the current instance, possibly null, is returned.
   */
  public static final PhoenixConfig getInstance(InjectionContext injector, Object ignored) {
    if (instance == null) {
      synchronized (PhoenixConfig.class) {
        // creates the singleton once, within the injector's scope
        PooledInjectionContext pooled = PooledInjectionContext.obtain(instance, injector);
        if (pooled != null) {
          try {
            InjectionContext scoped = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scoped);
              instance = new PhoenixConfig(scoped);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooled.release();
          }
        }
      }
    }
    return instance;
  }

  public PhoenixConfig(InjectionContext injector) {
    context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    qeConfig = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    phoenixCore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, injectionContext);
    packageStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.MANAGED_PACKAGE_STORE, injectionContext);
    preloadSdkInfo = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public boolean isKillswitchEnabled() {
    return qeConfig.get().isEnabled("appmanager_phoenix_killswitch");
  }

  public boolean hasFacebookPreloadSdk() {
    for (PreloadSdkInfo info : preloadSdkInfo.get().listPreloadSdks()) {
      if (isFacebookPreloadSdk(info)) {
        return true;
      }
    }

    return false;
  }

  /**
   * An SDK qualifies only if it is active, has the FACEBOOK_PRELOAD_PROGRAM type and supports API
   * version 2. hasFacebookPreloadSdk stops at the first match and returns false for an empty list.
   */
  private boolean isFacebookPreloadSdk(PreloadSdkInfo info) {
    if (!info.isActive) {
      return false;
    }

    if (!PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM.equals(info.sdkType)) {
      return false;
    }

    if (!info.supportsApiVersion(2)) {
      return false;
    }

    return true;
  }

  public synchronized String getPackageName() {
    return packageStore.get().getManagedPackageName();
  }

  /**
   * The lock is held across the read, the write and the notify, so two callers cannot both see the
   * same old name. The new name is always written, but the core is told PACKAGE_NAME only on a
   * real change; setting "a" over "a" stays silent. packageName must not be null, because equals
   * is called on it.
   */
  public synchronized void setPackageName(String packageName) {
    String lastPackageName = getPackageName();
    packageStore.get().setManagedPackageName(packageName);
    if (!packageName.equals(lastPackageName)) {
      phoenixCore.get().notifyConfigChange(PhoenixConfigChangeReason.PACKAGE_NAME.name());
    }
  }

  /**
   * Packages missing from signatureByPackage fall back to FirstPartySigners.SIGNATURE, so a
   * debug-only package read in a release build gets the default value.
   */
  public synchronized String getSignature() {
    String packageName = getPackageName();
    String signature = signatureByPackage.get(packageName);
    if (signature == null) {
      return FirstPartySigners.SIGNATURE;
    }
    return signature;
  }

  /**
   * getDir with mode 0 (private) returns the app's phoenix directory. mkdirs also runs on every
   * call and its result is ignored. getSandboxApk goes through this method, so the parent
   * directory is in place before the file is used.
   */
  protected File getSandboxDir() {
    File dir = context.get().getDir("phoenix", 0);
    dir.mkdirs();

    return dir;
  }

  public File getSandboxApk() {
    return new File(getSandboxDir(), "sandboxed.apk");
  }

  public String getDownloadFileName() {
    return "phx-download.apk";
  }
}
