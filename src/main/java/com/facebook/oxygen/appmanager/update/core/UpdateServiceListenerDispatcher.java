/*
 * Delivers request started, complete and failed events to each listener that
 * ListenerRegistry.getListeners returns, in that iteration order. Each callback runs in its own
 * try/catch, so a throwing listener is logged as a soft error through the injected ErrorLogger and
 * the remaining listeners are still notified. A single shared instance is created lazily by
 * getInstance, with listeners supplied by a Provider.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Intent;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/** Dispatches update service events to listeners, safely. */
public class UpdateServiceListenerDispatcher
    extends ListenerRegistry<UpdateServiceListener> {

  /**
   * Volatile so the unsynchronized null check in getInstance sees a fully published instance.
   */
  private static volatile UpdateServiceListenerDispatcher instance;

  private InjectionContext injector;

  public static final UpdateServiceListenerDispatcher getInstance(
      InjectionContext injectionContext, Object unused) {
    if (instance == null) {
      synchronized (UpdateServiceListenerDispatcher.class) {
        PooledInjectionContext pool$initializations =
            PooledInjectionContext.obtain(instance, injectionContext);
        // If obtain returns null nothing is built, and getInstance returns the current value of
        // instance, which may still be null.
        if (pool$initializations != null) {
          try {
            InjectionContext injectionContext2 = injectionContext.getApplicationInjector();
            // Same lazy singleton pattern as UpdateServiceClient. It is built once from the application
            // injector, with the listener set supplied through a Provider.
            instance = new UpdateServiceListenerDispatcher(
                    injectionContext2,
                    UpdateModule.provideBindingB(injectionContext2));
          } finally {
            pool$initializations.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateServiceListenerDispatcher(
      InjectionContext injectionContext,
      Provider<Set<UpdateServiceListener>> listeners) {
    super(listeners);
    // The listener set goes to ListenerRegistry; in this class the injector is used only for the
    // ErrorLogger lookup.
    this.injector = new InjectionContext(1, injectionContext);
  }

  public void notifyRequestComplete(final Intent intent) {
    for (UpdateServiceListener listener : getListeners()) {
      try {
        // Catching Throwable means even an Error from one listener is logged rather than stopping
        // delivery to later ones.
        listener.onRequestComplete(intent);
      } catch (Throwable t) {
        ((ErrorLogger) ServiceLocator.getInstance(0,
                    BindingIds.BindingKeys.ERROR_LOGGER, injector))
            .logSoftError("UpdateServiceListenerDispatcher", t);
      }
    }
  }

  public void notifyRequestStarted(final Intent intent) {
    for (UpdateServiceListener listener : getListeners()) {
      try {
        listener.onRequestStarted(intent);
      } catch (Throwable t) {
        ((ErrorLogger) ServiceLocator.getInstance(0,
                    BindingIds.BindingKeys.ERROR_LOGGER, injector))
            .logSoftError("UpdateServiceListenerDispatcher", t);
      }
    }
  }

  public void notifyRequestFailed(final Intent intent, final Throwable throwable) {
    for (UpdateServiceListener listener : getListeners()) {
      try {
        // The same throwable object is handed to every listener.
        listener.onRequestFailed(intent, throwable);
      } catch (Throwable t) {
        ((ErrorLogger) ServiceLocator.getInstance(0,
                    BindingIds.BindingKeys.ERROR_LOGGER, injector))
            .logSoftError("UpdateServiceListenerDispatcher", t);
      }
    }
  }
}
