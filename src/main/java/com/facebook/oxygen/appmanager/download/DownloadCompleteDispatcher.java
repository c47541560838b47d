/*
 * Sends a finished download's DownloadInfo to every registered DownloadCompleteListener. One
 * lazily built instance is shared, and its listener set and error logger come from the application
 * injector.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Dispatcher for download complete events.
 */
public class DownloadCompleteDispatcher extends ListenerRegistry<DownloadCompleteListener> {
  private ErrorLogger logger;

  public static final DownloadCompleteDispatcher getInstance(
      final InjectionContext injectorLike, Object value) {
    // The unsynchronized null test skips locking once the instance exists, and the volatile field
    // makes this read see a fully constructed object. Construction happens only when obtain
    // returns a scope, and the finally block releases that scope.
    if (instance == null) {
      synchronized (DownloadCompleteDispatcher.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injectorLike);
        if (scope != null) {
          try {
            InjectionContext injectorLike2 = injectorLike.getApplicationInjector();
            instance =
                new DownloadCompleteDispatcher(ErrorReportingModule.getErrorLogger(injectorLike2),
                    DownloadModule.getCatalystProvider(injectorLike2));
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public DownloadCompleteDispatcher(
      final ErrorLogger logger,
      final com.facebook.inject.Provider<Set<DownloadCompleteListener>> listeners) {
    super(listeners);
    this.logger = logger;
  }

  void dispatch(DownloadInfo info) {
    // Each listener call is wrapped, so a listener that throws is logged as a soft error and the
    // remaining listeners still run.
    for (DownloadCompleteListener listener : getListeners()) {
      try {
        listener.onDownloadComplete(info);
      } catch (Throwable e) {
        logger.logSoftError("DownloadCompleteDispatcher", e);
      }
    }
  }

  private static volatile DownloadCompleteDispatcher instance;
}
