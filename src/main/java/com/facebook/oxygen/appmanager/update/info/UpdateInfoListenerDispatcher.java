/*
 * Fans update-entry events out to every registered UpdateInfoListener, the set that UpdateModule
 * supplies when the shared instance is built. Each dispatch method walks getListeners() and calls
 * the matching callback on each listener in turn. A Throwable from one listener is logged as a
 * soft error and the loop goes on, so a failing listener does not stop the rest from hearing the
 * event. provide builds the shared instance under a class lock and returns it from then on.
 */
package com.facebook.oxygen.appmanager.update.info;

import android.annotation.SuppressLint;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Handles update info notifications.
 */
@SuppressLint("CatchGeneralException")
public class UpdateInfoListenerDispatcher extends ListenerRegistry<UpdateInfoListener> {
  private final Provider<ErrorLogger> errorReporterProvider;
  private InjectionContext injectionContext;

  public void dispatchCreated(UpdateInfo update, final UpdateInfoListener.CreationType creationType) {
    for (final UpdateInfoListener listener : getListeners()) {
      // Catching Throwable, and not just Exception, keeps one listener's failure, including an
      // Error, from skipping the listeners after it.
      try {
        listener.onCreated(update, creationType);
      } catch (Throwable ex) {
        errorReporterProvider.get().logSoftError("UpdateInfoListenerDispatcher", ex);
      }
    }
  }

  public void dispatchChanged(UpdateInfo update, Set<String> changedKeys) {
    for (final UpdateInfoListener listener : getListeners()) {
      try {
        listener.onChanged(update, changedKeys);
      } catch (Throwable ex) {
        errorReporterProvider.get().logSoftError("UpdateInfoListenerDispatcher", ex);
      }
    }
  }

  public void dispatchModuleChanged(
      UpdateInfo update,
      UpdateModuleInfo updateModule,
      Set<String> changedKeys) {
    for (final UpdateInfoListener listener : getListeners()) {
      try {
        listener.onModuleChanged(update, updateModule, changedKeys);
      } catch (Throwable ex) {
        errorReporterProvider.get().logSoftError("UpdateInfoListenerDispatcher", ex);
      }
    }
  }

  public void dispatchDeleted(UpdateInfo update) {
    for (final UpdateInfoListener listener : getListeners()) {
      try {
        listener.onDeleted(update);
      } catch (Throwable ex) {
        errorReporterProvider.get().logSoftError("UpdateInfoListenerDispatcher", ex);
      }
    }
  }

  public UpdateInfoListenerDispatcher(
      InjectionContext injector,
      Provider<Set<UpdateInfoListener>> serviceListenersProvider) {
    super(serviceListenersProvider);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public static final UpdateInfoListenerDispatcher provide(InjectionContext $injector, Object $module) {
    // The volatile field lets threads skip the lock once an instance has been published;
    // construction itself happens under the class lock.
    if (instance == null) {
      synchronized (UpdateInfoListenerDispatcher.class) {
        PooledInjectionContext $pooledInjector = PooledInjectionContext.obtain(
            instance, $injector);
        // When obtain returns null, no instance is built here, and the current value of instance,
        // possibly null, is returned.
        if ($pooledInjector != null) {
          try {
            InjectionContext $loopInjector = $injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope($loopInjector);
              instance = new UpdateInfoListenerDispatcher(
                  $loopInjector,
                  UpdateModule.provideUpdateInfoListeners($loopInjector));
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            // The pooled context is released in finally, even if construction throws.
            $pooledInjector.release();
          }
        }
      }
    }
    return instance;
  }

  private static volatile UpdateInfoListenerDispatcher instance = null;
}
