/*
 * Listens for DownloadManager completion broadcasts and hands each valid download id to
 * DownloadService. prepare injects a Context and an ErrorLogger. handleIntent reads the id and
 * starts the service with ACTION_HANDLE_DOWNLOAD and the id as an extra. It reports an error when
 * the service cannot be started.
 */
package com.facebook.oxygen.appmanager.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

/**
 * This class listens to the event {@link android.app.DownloadManager#ACTION_DOWNLOAD_COMPLETE}.
 * For each Download Manager download completed, DownloadManagerReceiver starts the
 * {@link DownloadService} to handle the completed download.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DownloadManagerReceiver extends StaticBroadcastReceiver {
  private static final Class<?> logTag = DownloadManagerReceiver.class;

  @Inject
  Context context;
  @Inject
  ErrorLogger errorReporter;

  @Override
  protected void prepare(Context context) {
    DownloadManagerReceiver.inject(DownloadManagerReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    return intentFilterBuilder
        .addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // A default of -1 marks a missing extra, and the check below skips any negative id, so no
    // service is started for it.
    long downloadId = intent.getLongExtra(
        android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    DebugLogger.debug(logTag, "Download complete: %d", downloadId);
    if (downloadId >= 0) {
      Intent startDownloadIntent = new Intent(context, DownloadService.class);
      startDownloadIntent.setAction(DownloadIntents.ACTION_HANDLE_DOWNLOAD);
      startDownloadIntent.putExtra(DownloadIntents.EXTRA_DOWNLOAD_ID, downloadId);
      // startService returns null when the target service cannot be found, which is reported as
      // SERVICE_START_FAILED.
      if (context.startService(startDownloadIntent) == null) {
        errorReporter.reportError(DownloadErrors.SERVICE_START_FAILED, "Failed to start service.");
      }
    }
  }

  void setDependencies(Context context, ErrorLogger errorReporter) {
    this.context = context;
    this.errorReporter = errorReporter;
  }

  private static <T extends InjectableComponent> void inject(Class<T> clazz, T instance, Context context) {
    injectMembers(clazz, instance, context);
  }

  /**
   * The clazz argument is unused. Context and ErrorLogger come from the injector that
   * ServiceLocator returns for the given context.
   */
  private static void injectMembers(Class clazz, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    DownloadManagerReceiver targetInstance = (DownloadManagerReceiver) instance;
    targetInstance.setDependencies(
        injector.getInstance(Context.class),
        ErrorReportingModule.getErrorLogger(injector));
  }
}
