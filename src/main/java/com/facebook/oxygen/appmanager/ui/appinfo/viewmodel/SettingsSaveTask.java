/*
 * Background runnable queued by saveSettings: it stores the settings list, then sends the change
 * pairs to the settings listeners.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import java.util.List;

class SettingsSaveTask implements Runnable {
  final AppSettingsViewModel viewModel;
  final List settings;
  final List settingsChanges;

  SettingsSaveTask(AppSettingsViewModel viewModel, List settings, List settingsChanges) {
    this.viewModel = viewModel;
    this.settings = settings;
    this.settingsChanges = settingsChanges;
  }

  @Override
  public void run() {
    viewModel.settingsStore.get().saveSettings(settings);
    // Listeners are notified only after saveSettings returns without throwing.
    viewModel.settingsRepository.get().dispatch(settingsChanges);
  }
}
