/*
 * Background callable for loadSettingsAsync. It replaces the view model's appSettings with the
 * stored entry matching the package name and signature hash, or with fresh defaults when none is
 * stored.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

class SettingsLoadTask implements Callable {
  final AppSettingsViewModel viewModel;

  SettingsLoadTask(AppSettingsViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public Object call() {
    return loadSettings();
  }

  public Void loadSettings() {
    // With no package, returns without touching appSettings.
    if (viewModel.packageInfo == null) {
      return null;
    }

    // An empty hash, left when the package lacks exactly one signature, is still used for the
    // lookup.
    Optional<Setting> settingsOptional =
            viewModel.settingsStore.get().findSetting(viewModel.packageInfo.packageName, viewModel.signatureHash);
    if (settingsOptional.isPresent()) {
      viewModel.appSettings = settingsOptional.get();
    } else {
      // no stored settings, create a default one
      viewModel.updateSettingsFromPackage();
    }
    return null;
  }
}
