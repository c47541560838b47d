/*
 * Runnable for the background executor that writes the controller's current settings through the
 * content resolver; controller.settings must already be set.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

class SaveSettingsTask implements Runnable {

  final AppUpdateSettingsController controller;

  SaveSettingsTask(AppUpdateSettingsController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.settings.save(controller.contentResolver.get());
  }
}
