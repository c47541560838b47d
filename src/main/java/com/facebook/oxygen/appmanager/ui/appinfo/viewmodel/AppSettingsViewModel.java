/*
 * Holds one package's auto-update and data-saver settings for the settings screen. setPackageInfo
 * stores the package and, when it has exactly one signature, hashes it and creates default
 * settings. loadSettingsAsync then replaces those on the background executor with the stored entry
 * for that package and hash, if one exists. Each toggle snapshots the current settings into
 * pendingSettings and changes appSettings; saveSettings then queues a SettingsSaveTask that stores
 * the settings and dispatches the before-and-after pair to settings listeners. The package-private
 * fields are shared with those background tasks.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.lifecycle.ViewModel;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsListenerDispatcher;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsPair;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.debug.log.DebugLogger;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for the settings of a single app.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AppSettingsViewModel extends ViewModel {
  PackageInfo packageInfo;
  /**
   * Stays at its previous value unless the package has exactly one signature that hashes without
   * error; stored settings are keyed by package name together with this hash.
   */
  String signatureHash = "";
  Setting appSettings;
  /**
   * Snapshot taken just before a toggle; it is the "before" half of the change pair.
   */
  private Setting pendingSettings;

  private final Provider<ListeningExecutorService> backgroundExecutor;

  final Provider<SettingsStorage> settingsStore;

  final Provider<SettingsListenerDispatcher> settingsRepository;

  private final Provider<PackageManager> packageManager;

  private final Provider<RestrictedModeController> restrictedModeManager;

  private InjectionContext injectionContext;

  public static final AppSettingsViewModel createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppSettingsViewModel(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppSettingsViewModel(final InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.backgroundExecutor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext);
    this.settingsStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.SETTINGS_STORAGE);
    this.settingsRepository = InjectorRegistry.getProvider(BindingIds.BindingKeys.SETTINGS_LISTENER_DISPATCHER);
    this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.restrictedModeManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
  }

  /**
   * Throws rather than returning a fallback when no package or application info has been set.
   */
  public String getAppLabel() {
    if (packageInfo == null || packageInfo.applicationInfo == null) {
      throw new IllegalArgumentException("No package-info was provided to fragment");
    }
    return packageManager.get().getApplicationLabel(packageInfo.applicationInfo).toString();
  }

  public String getPackageName() {
    // Returns an empty string instead of null when no package is set.
    return (packageInfo != null) ? packageInfo.packageName : "";
  }

  public void setPackageInfo(PackageInfo packageInfo) {
    this.packageInfo = packageInfo;
    loadSignatureHash();
  }

  public boolean isRestricted() {
    return restrictedModeManager.get().isRestricted();
  }

  public ListenableFuture<Void> loadSettingsAsync() {
    return backgroundExecutor.get().submit(new SettingsLoadTask(this));
  }

  public boolean isAutoUpdateEnabled() {
    // False until settings exist, for example before setPackageInfo, or when defaults were not
    // created because the package lacks exactly one signature.
    return packageInfo != null && appSettings != null && appSettings.isFlag1();
  }

  public boolean isDataSaverEnabled() {
    return packageInfo != null && appSettings != null && appSettings.isFlag2();
  }

  public void setAutoUpdateEnabled(boolean enabled) {
    if (packageInfo != null && appSettings != null) {
      // The snapshot must come before setFlag1 so pendingSettings keeps the old value for the
      // change pair.
      pendingSettings = Setting.copyOf(appSettings);
      appSettings.setFlag1(enabled);
      saveSettings();
    }
  }

  public void setDataSaverEnabled(boolean enabled) {
    if (packageInfo != null && appSettings != null) {
      // Same order as in setAutoUpdateEnabled: snapshot first, then change.
      pendingSettings = Setting.copyOf(appSettings);
      appSettings.setFlag2(enabled);
      saveSettings();
    }
  }

  /**
   * Does nothing until a toggle has set pendingSettings.
   */
  public void saveSettings() {
    if (packageInfo != null && pendingSettings != null) {
      List<Setting> settingsList = new ArrayList<>();
      List<SettingsPair> settingsChanges = new ArrayList<>();

      // Each list holds one entry: the current settings, and the pair of old and new settings.
      Setting savedSettings = Setting.copyOf(appSettings);
      settingsList.add(savedSettings);
      settingsChanges.add(new SettingsPair(pendingSettings, savedSettings));

      // execute returns no future, so callers cannot observe when the save finishes or whether it
      // failed.
      backgroundExecutor.get().execute(new SettingsSaveTask(this, settingsList, settingsChanges));
    }
  }

  private void loadSignatureHash() {
    // Packages with zero or several signatures keep the earlier hash and get no default settings
    // here.
    if (packageInfo != null && packageInfo.signatures != null &&
        packageInfo.signatures.length == 1) {
      try {
        // Hashes the single signature's bytes; on failure the method logs and returns early, so
        // default settings are not created.
        signatureHash = HashUtil.sha1Base64(packageInfo.signatures[0].toByteArray());
      } catch (RuntimeException e) {
        DebugLogger.error(
            "AppSettingsViewModel",
            "OxpSecureHashUtil.makeSHA1HashBase64 could not calculate hash %d for package name %s",
            e,
            packageInfo);
        return;
      }

      updateSettingsFromPackage();
    }
  }

  /**
   * Also called by SettingsLoadTask when no stored entry exists; the default is keyed by package
   * name and the current signatureHash, or by empty strings when no package is set.
   */
  final void updateSettingsFromPackage() {
    if (packageInfo == null) {
      // null package, create empty values
      appSettings = Setting.createDefault("", "");
      return;
    }
    appSettings = Setting.createDefault(packageInfo.packageName, signatureHash);
  }
}
