/*
 * Keeps the stored Phoenix state in step with config format version 2 and with the current managed
 * package. As a periodic task it checks both the version and the stored flow's release package;
 * after its own package is updated, it checks only the version. Either mismatch is reported to the
 * Phoenix core as a config change. upgrade wipes downloads, sandbox files, the stored flow, the
 * legacy sandbox and the download-info preferences, then records version 2, which stops the
 * version check from firing.
 */
package com.facebook.oxygen.appmanager.phoenix.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.ManagedPackageStore;
import com.facebook.oxygen.appmanager.phoenix.store.UpdateFlow;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Set;

public class PhoenixConfigHandler implements MyPackageUpdatedListener, PeriodicWorkTask {

  private static volatile PhoenixConfigHandler instance;

  private final Provider<Context> context;
  private final Provider<PhoenixConfig> phoenixConfig;
  private final Provider<FlowStore> appConfigStore;
  private final Provider<FileDownloader> downloader;
  private final Provider<ManagedPackageStore> configVersionStore;
  private final Provider<SharedPreferences> preferences;
  private final Provider<PhoenixServiceContract> phoenixCore;
  private InjectionContext injectionContext;

  public static final PhoenixConfigHandler getInstance(
      InjectionContext injector, Object ignored) {
    if (instance == null) {
      synchronized (PhoenixConfigHandler.class) {
        // creates the singleton once, within the injector's scope
        PooledInjectionContext pooled = PooledInjectionContext.obtain(instance, injector);
        if (pooled != null) {
          try {
            InjectionContext scoped = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scoped);
              instance = new PhoenixConfigHandler(scoped);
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

  public PhoenixConfigHandler(InjectionContext injector) {
    context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    phoenixConfig = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PHOENIX_CONFIG, injectionContext);
    appConfigStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.FLOW_STORE, injectionContext);
    downloader = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.FILE_DOWNLOADER, injectionContext);
    configVersionStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.MANAGED_PACKAGE_STORE, injectionContext);
    preferences = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    phoenixCore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void run() {
    checkConfigVersion();
    checkPackageChanged();
  }

  @Override
  public void onMyPackageUpdated() {
    checkConfigVersion();
  }

  /**
   * With no stored flow there is nothing to compare. Otherwise the managed package from
   * PhoenixConfig is compared to the flow's release package, and a mismatch is reported as
   * PACKAGE_NAME.
   */
  protected void checkPackageChanged() {
    Optional<UpdateFlow> optConfig = appConfigStore.get().loadFlow();

    if (!optConfig.isPresent()) {
      return;
    }

    UpdateFlow config = optConfig.get();
    if (!phoenixConfig.get().getPackageName().equals(config.getReleasePackageName())) {
      phoenixCore.get().notifyConfigChange(PhoenixConfigChangeReason.PACKAGE_NAME.name());
    }
  }

  /**
   * Any stored version other than 2, such as 1, is reported as CONFIG_VERSION on every call until
   * upgrade writes 2.
   */
  protected void checkConfigVersion() {
    if (configVersionStore.get().getVersion() != 2) {
      phoenixCore.get().notifyConfigChange(PhoenixConfigChangeReason.CONFIG_VERSION.name());
    }
  }

  /**
   * Order matters here. removePhoenixDownloads reads the stored flow's download id, so it must run
   * before clearConfig erases the flow. The version is written last, so if any step throws, the
   * version stays unchanged and the next check reports CONFIG_VERSION again.
   */
  public void upgrade() {
    removePhoenixDownloads();

    clearSandbox();

    clearConfig();

    deleteLegacySandbox();

    clearDownloadInfoPrefs();

    configVersionStore.get().setVersion(2);
  }

  private void clearConfig() {
    appConfigStore.get().clearFlow();
  }

  /**
   * Removes the flow's own download, then every download tagged is_phoenix_download. With no
   * stored flow, only the tagged downloads are removed.
   */
  private void removePhoenixDownloads() {
    // Cleanup of phoenix downloads
    Optional<UpdateFlow> config = appConfigStore.get().loadFlow();
    if (config.isPresent()) {
        long downloadId = config.get().getDownloadId();
        downloader.get().remove(downloadId);
    }

    // Downloads whose extras lack the is_phoenix_download key count as false and are kept.
    for (DownloadInfo info : downloader.get().getAllDownloads()) {
        if (info.extras.getBoolean("is_phoenix_download", false)) {
            downloader.get().remove(info.downloadId);
        }
    }
  }

  /**
   * Deletes the APK, then the whole sandbox tree, then recreates the empty directory, so later
   * writes to getSandboxApk have a parent.
   */
  private void clearSandbox() {
    phoenixConfig.get().getSandboxApk().delete();
    File sandboxDir = phoenixConfig.get().getSandboxDir();
    deleteRecursively(sandboxDir);
    sandboxDir.mkdirs();
  }

  private void deleteLegacySandbox() {
    File legacy = new File(context.get().getFilesDir(), "phoenix_sandbox");
    if (legacy.exists()) {
      deleteRecursively(legacy);
    }
  }

  @SuppressLint("CommitPrefEdits")
  private void clearDownloadInfoPrefs() {
    // Editor removals take effect only at commit(), so iterating getAll's keys while removing them
    // is unaffected. For example, /phoenix/download_info/42 is removed and all other keys are
    // kept. commit writes synchronously, and its result is ignored.
    Set<String> prefs = preferences.get().getAll().keySet();
    SharedPreferences.Editor editor = preferences.get().edit();
    for (String pref : prefs) {
      if (pref.startsWith("/phoenix/download_info/")) {
        editor.remove(pref);
      }
    }
    editor.commit();
  }

  /**
   * Works depth-first, deleting children before their parent, because File.delete fails on a
   * non-empty directory. listFiles returns null for a non-directory or on an I/O error, and then
   * nothing is deleted, not even dir itself. The results of delete are ignored.
   */
  private void deleteRecursively(File dir) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        deleteRecursively(f);
      } else {
        f.delete();
      }
    }
    dir.delete();
  }

  @Override
  public String getName() {
    return "phoenix-config-handler";
  }
}
