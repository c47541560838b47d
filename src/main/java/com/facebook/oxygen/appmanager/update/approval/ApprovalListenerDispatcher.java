/*
 * Fans one update out to every registered ApprovalListener, with the listener set supplied to the
 * inherited ListenerRegistry from a module provider. A single process-wide instance is built
 * lazily under a class lock and reused. notifyListeners isolates each listener, so a throwing
 * listener is reported as a soft error and the rest still run.
 */
package com.facebook.oxygen.appmanager.update.approval;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/** Dispatches update approval requests to the registered listeners. */
public class ApprovalListenerDispatcher extends ListenerRegistry<ApprovalListener> {
  private static volatile ApprovalListenerDispatcher instance;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionScope;

  public static final ApprovalListenerDispatcher getInstance(
      InjectionContext context, Object unused) {
    // The unlocked volatile check skips locking after the first build; if obtain returns null, no
    // dispatcher is built and whatever the field holds is returned.
    if (instance == null) {
      synchronized (ApprovalListenerDispatcher.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, context);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new ApprovalListenerDispatcher(
                  scopedContext, UpdateModule.provideApprovalListeners(scopedContext));
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public ApprovalListenerDispatcher(
      InjectionContext context, Provider<Set<ApprovalListener>> listeners) {
    super(listeners);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    injectionScope = new InjectionContext(0, context);
  }

  public void notifyListeners(UpdateInfo update) {
    // Catching Throwable per listener keeps one failing listener from stopping later ones or
    // reaching the caller.
    for (ApprovalListener listener : getListeners()) {
      try {
        listener.onApprovalDecided(update);
      } catch (Throwable ex) {
        errorReporter.get().logSoftError("UpdateApprovalListenerDispatcher", ex);
      }
    }
  }
}
