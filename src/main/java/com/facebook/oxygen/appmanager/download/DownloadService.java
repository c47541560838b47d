/*
 * Handles ACTION_HANDLE_DOWNLOAD intents from DownloadManagerReceiver by passing the download id
 * to FileDownloader.onDownloadComplete. onCreate injects an InitGate, an ErrorLogger and the
 * FileDownloader. Each intent first waits on the gate and only then checks the action and the id
 * extra. Each failed check is sent to the ErrorLogger under its own key.
 */
package com.facebook.oxygen.appmanager.download;

import android.content.Context;
import android.content.Intent;

import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.init.InitGate;

import javax.inject.Inject;

/**
 * This service is started by {@link DownloadManagerReceiver}.
 * Each completed Download Manager download is handed off to
 * {@link DownloadHandler}.
 */
public class DownloadService extends BaseIntentService {
  private static final Class<?> logTag = DownloadService.class;

  @Inject
  InitGate downloadManager;
  @Inject
  ErrorLogger errorReporter;
  @Inject
  FileDownloader downloadHandler;

  public DownloadService() {
    // The name string is handed to the BaseIntentService constructor.
    super("FileDownloaderService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    DownloadService.inject(DownloadService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    DebugLogger.debug(logTag, "onHandleIntent(): %s", intent.getAction());
    // Called before the action check, so dispatch continues only after the gate's wait returns.
    downloadManager.awaitInitialized();
    String intentAction = intent.getAction();
    if (DownloadIntents.ACTION_HANDLE_DOWNLOAD.equals(intentAction)) {
      // hasExtra is checked first because getLongExtra's default of 0 could not be told apart from
      // a real id of 0.
      if (intent.hasExtra(DownloadIntents.EXTRA_DOWNLOAD_ID)) {
        long downloadId = intent.getLongExtra(DownloadIntents.EXTRA_DOWNLOAD_ID, 0);
        startDownload(downloadId);
      } else {
        errorReporter.reportError("FILE_DOWNLOADER_SERVICE_MISSING_DOWNLOAD_ID", "Intent didn't have download id.");
      }
    } else {
      errorReporter.reportError("FILE_DOWNLOADER_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + intentAction);
    }
  }

  private void startDownload(long id) {
    downloadHandler.onDownloadComplete(id);
  }

  void setDependencies(InitGate appManagerHelper, ErrorLogger errorReporter, FileDownloader downloadHandler) {
    this.downloadManager = appManagerHelper;
    this.errorReporter = errorReporter;
    this.downloadHandler = downloadHandler;
  }

  /**
   * The service itself serves as both the injection target and the context used to find the
   * injector.
   */
  private static <T extends Context> void inject(Class<T> clazz, T instance) {
    injectMembers(clazz, instance, instance);
  }

  /**
   * The clazz argument is unused. All three dependencies come from the injector that
   * ServiceLocator returns for the service context.
   */
  private static void injectMembers(Class clazz, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    DownloadService targetInstance = (DownloadService) instance;
    targetInstance.setDependencies(InitGate.getInstance(injector, null),
      ErrorReportingModule.getErrorLogger(injector),
      FileDownloader.getInstance(injector, null));
  }
}
