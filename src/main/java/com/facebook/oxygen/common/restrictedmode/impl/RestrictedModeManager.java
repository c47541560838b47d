/*
 * Holds the set of RestrictedModeChangeListener objects and dispatches mode-change events to them.
 * The controller calls notifyListeners after it changes the mode, and when an already unrestricted
 * app is left by user intent. One manager is created lazily and shared through a double-checked
 * singleton. The listener set is supplied as a provider from RestrictedModeModule to the
 * ListenerRegistry base class, which returns it through getListeners.
 */
package com.facebook.oxygen.common.restrictedmode.impl;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeModule;

import java.util.Set;

public class RestrictedModeManager extends ListenerRegistry<RestrictedModeChangeListener> {

  private final Provider<ErrorLogger> errorLoggerProvider;
  private InjectionContext injectorHolder;

  private static volatile RestrictedModeManager instance;

  /**
   * Builds the singleton inside the scoped injector, passing that same scope to
   * RestrictedModeModule for the listener set. If obtain returns null, the existing instance,
   * possibly null, is returned. Both finally blocks exit the scope and release the pooled context
   * even on failure.
   */
  public static final RestrictedModeManager create(InjectionContext context, Object unused)
  {
    if (instance == null) {
      synchronized (RestrictedModeManager.class) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, context);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext copy = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(copy);
              instance = new RestrictedModeManager(copy, RestrictedModeModule.getListenerSetProvider(copy));
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public RestrictedModeManager(
      InjectionContext context,
      Provider<Set<RestrictedModeChangeListener>> listenersProvider) {
    super(listenersProvider);
    this.errorLoggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectorHolder);
    this.injectorHolder = new InjectionContext(0, context);
  }

  /**
   * Each listener runs inside its own try/catch, so a Throwable from one is logged as an error and
   * the remaining listeners are still called.
   */
  public void notifyListeners(RestrictedModeController controller, RestrictedModeChangeType changeType) {
    for (RestrictedModeChangeListener listener : getListeners()) {
      try {
        listener.onRestrictedModeChanged(controller, changeType);
      } catch (Throwable e) {
        errorLoggerProvider.get().logError(
            "RestrictedModeListenerDispatcher",
            "Listeners crashed.",
            e);
      }
    }
  }
}
