/*
 * Supplies the IPC exception handler and the exception reporter to the injection framework. The
 * get methods look each one up in InjectorRegistry by its binding key. The provide methods lazily
 * build one process-wide instance per type, held in a volatile static field and built under that
 * type's own lock. Building the handler fetches the reporter through getReporter, so the handler
 * wraps whatever ExceptionReporter is bound under secondId. The reporter itself wraps the bound
 * ErrorLogger.
 */
package com.facebook.oxygen.sdk.ipcexception;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class IpcExceptionModule extends InjectionModule {
  private static final Object handlerLock = new Object();
  private static final Object reporterLock = new Object();

  private static volatile IpcExceptionHandler handlerInstance = null;
  private static volatile ExceptionReporter reporterInstance = null;

  /**
   * Binding keys: firstId is the key for the handler and secondId the key for the reporter.
   */
  public static final class IpcIds {
    public static final int firstId = BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER;
    public static final int secondId = BindingIds.BindingKeys.EXCEPTION_REPORTER;
  }

    /**
     * Goes through the registry by key, not through the static field below.
     */
    public static final IpcExceptionHandler getHandler(InjectionContext injectionContext) {
      return (IpcExceptionHandler) InjectorRegistry.getInstance(IpcIds.firstId, injectionContext, null);
    }
    public static final IpcExceptionHandler provideHandler(InjectionContext injectionContext, Object obj) {
      // Once an instance is published, the volatile read lets callers skip the lock; building only
      // ever happens under handlerLock.
      if (handlerInstance == null) {
        synchronized (handlerLock) {
          PooledInjectionContext pooledInjectionContext =
              PooledInjectionContext.obtain(handlerInstance, injectionContext);
          // If obtain yields no context, nothing is built and the current field is returned, which
          // may still be null. The release in finally pairs with obtain even if construction
          // throws.
          if(pooledInjectionContext != null){
              try {
                handlerInstance = createHandler(getReporter(injectionContext.getScopedInjector()));
              } finally {
                  pooledInjectionContext.release();
              }
            }
        }
      }
      return handlerInstance;
    }

    public static final ExceptionReporter getReporter(InjectionContext injectionContext) {
        return (ExceptionReporter) InjectorRegistry.getInstance(IpcIds.secondId, injectionContext, null);
    }
    public static final ExceptionReporter provideReporter(InjectionContext injectionContext, Object obj) {
        if (reporterInstance == null) {
            synchronized (reporterLock) {
                PooledInjectionContext pooledInjectionContext =
                        PooledInjectionContext.obtain(reporterInstance, injectionContext);
                if(pooledInjectionContext != null){
                    try {
                        // Wraps the ErrorLogger in an ErrorReporterAdapter, so each report call
                        // becomes a logError call.
                        reporterInstance = createReporter(ErrorReportingModule.getErrorLogger(injectionContext.getScopedInjector()));
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return reporterInstance;
    }

    static ExceptionReporter createReporter(final ErrorLogger errorLogger){
        return new ErrorReporterAdapter(errorLogger);
    }

    static IpcExceptionHandler createHandler(final ExceptionReporter reporter) {
        return new IpcExceptionHandler(reporter);
    }
}
