/*
 * Runnable posted to the notification executor by showInstallNotification. It starts
 * InstallNotificationService as a foreground service with the prepared intent, passing an error
 * logger from the job service's injection context.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import android.content.Intent;

import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;

class ShowNotificationTask implements Runnable {
  final OfflineInstallJobSchedulerService service;
  final Intent intent;

  ShowNotificationTask(OfflineInstallJobSchedulerService service,
      Intent intent) {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public void run() {
    // Reads the service's injectionContext when run, so the job service must already have been
    // injected in onCreate.
    InstallNotificationService.startForegroundServiceSafely(
            this.service,
            this.intent,
            (ErrorLogger) ServiceLocator.getInstance(4, ErrorReportingModule.ResourceIds.tertiaryId, this.service.injectionContext));
  }
}
