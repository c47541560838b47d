/*
 * Holds the set of multi-file completion listeners and hands each completed MultiFileDownloadInfo
 * to every one of them. getInstance lazily builds one shared dispatcher inside the application
 * injector's scope. The constructor takes the listener set from
 * DownloadModule.getProgressProvider. dispatchComplete keeps listeners apart by logging any
 * throwable as a soft error.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

public class MultiFileDownloadCompleteDispatcher
    extends ListenerRegistry<MultiFileDownloadCompleteListener> {

  private static volatile MultiFileDownloadCompleteDispatcher instance;

  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;

  /**
   * Double-checked lazy creation. The volatile read skips the lock once the dispatcher is built.
   * The instance is only created when PooledInjectionContext.obtain returns a scope; otherwise the
   * current value, possibly null, is returned.
   */
  public static final MultiFileDownloadCompleteDispatcher getInstance(
      InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (MultiFileDownloadCompleteDispatcher.class) {
        PooledInjectionContext singletonScope = PooledInjectionContext.obtain(instance, injector);
        if (singletonScope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              // exitScope sits in a finally block, so a throwing constructor does not leave the
              // application scope entered.
              InjectorRegistry.enterScope(applicationInjector);
              instance =
                  new MultiFileDownloadCompleteDispatcher(
                      applicationInjector,
                      DownloadModule.getProgressProvider(applicationInjector));
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            singletonScope.release();
          }
        }
      }
    }
    return instance;
  }

  public MultiFileDownloadCompleteDispatcher(
      final InjectionContext injector,
      final Provider<Set<MultiFileDownloadCompleteListener>> listeners) {
    super(listeners);
    // The error logger provider is resolved against this child context, so the context must be
    // assigned first.
    this.injectionContext = new InjectionContext(0, injector);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  public void dispatchComplete(MultiFileDownloadInfo downloadInfo) {
    for (MultiFileDownloadCompleteListener listener : getListeners()) {
      // A throwable from one listener is logged and skipped, so the remaining listeners still
      // receive the completion.
      try {
        listener.onComplete(downloadInfo);
      } catch (Throwable t) {
        errorReporter.get().logSoftError("MultiFileDownloadCompleteDispatcher", t);
      }
    }
  }
}
