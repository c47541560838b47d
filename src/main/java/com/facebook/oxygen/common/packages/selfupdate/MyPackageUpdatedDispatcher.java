/*
 * Lazily builds one application-wide object that calls onMyPackageUpdated on each listener in a
 * set resolved once at construction. getInstance uses double-checked locking on the volatile
 * field, builds the dispatcher inside the application injector's scope, and then releases the
 * pooled creation context. notifyListeners walks the set in its iteration order and logs the
 * start, completion or crash of each listener with a 1-based index. It reports any thrown error
 * through the error logger, resolved only when needed, and then moves on.
 */
package com.facebook.oxygen.common.packages.selfupdate;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.Set;

/**
 * Singleton that notifies the {@link MyPackageUpdatedListener} instances about the event, one after
 * another on the calling thread.
 */
public class MyPackageUpdatedDispatcher {
  private static volatile MyPackageUpdatedDispatcher instance;
  private final Set<MyPackageUpdatedListener> listeners;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionContext;

  public static final MyPackageUpdatedDispatcher getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (MyPackageUpdatedDispatcher.class) {
        // Creation only happens when a context is handed out for it.
        PooledInjectionContext creationContext = PooledInjectionContext.obtain(instance, injector);
        // When no context is handed out, nothing is built, and a first call returns null.
        if (creationContext != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              // The nested try blocks unwind in order, even if the constructor throws: the scope
              // is exited first, then the creation context is released.
              InjectorRegistry.enterScope(applicationInjector);
              instance = new MyPackageUpdatedDispatcher(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            creationContext.release();
          }
        }
      }
    }
    return instance;
  }

  public MyPackageUpdatedDispatcher(InjectionContext injector) {
    // The lookups run before the injection context of this instance is assigned.
    this.listeners =
        (Set)
            InjectorRegistry.getInstance(
                BindingIds.BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @SuppressLint({"CatchGeneralException", "LogMethodNoExceptionInCatch"})
  void notifyListeners() {
    DebugLogger.debug(
        "MyPackageUpdatedDispatcher",
        "notifyMyPackageUpdated(): notifying %d listeners.",
        this.listeners.size());
    // Starts at 1 so log lines read "#1", "#2" and so on; it advances after the try block, so a
    // crashed listener still uses up its number.
    int count = 1;
    for (MyPackageUpdatedListener listener : this.listeners) {
      String listenerName = listener.getClass().getName();
      // Catching Throwable keeps one failing listener from stopping the rest. With three listeners
      // where the second throws, the log shows #2/crashed and the error is reported under that
      // listener's class name, and the third listener still runs as #3.
      try {
        DebugLogger.verbose(
            "MyPackageUpdatedDispatcher",
            "notifyMyPackageUpdated(): #%d/start    %s",
            count,
            listenerName);
        listener.onMyPackageUpdated();
        DebugLogger.verbose(
            "MyPackageUpdatedDispatcher",
            "notifyMyPackageUpdated(): #%d/complete %s",
            count,
            listenerName);
      } catch (Throwable exception) {
        DebugLogger.verbose(
            "MyPackageUpdatedDispatcher",
            "notifyMyPackageUpdated(): #%d/crashed  %s",
            count,
            listenerName);
        errorReporter
            .get()
            .logError("MyPackageUpdatedDispatcher", listenerName, exception);
      }
      ++count;
    }
  }
}
