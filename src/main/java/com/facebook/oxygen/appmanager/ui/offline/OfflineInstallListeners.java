/*
 * Process-wide registry that passes each offline install outcome to every registered
 * OfflineInstallListener. The single instance is created lazily under a class lock on a volatile
 * field, and its listener set comes through a provider from OfflineInstallModule.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

public class OfflineInstallListeners extends ListenerRegistry<OfflineInstallListener> {
  private static volatile OfflineInstallListeners instance;

  public static final OfflineInstallListeners getInstance(InjectionContext injector, Object obj) {
    // When PooledInjectionContext.obtain returns null, nothing is built and the current field is
    // returned, which may still be null.
    if (instance == null) {
      synchronized (OfflineInstallListeners.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            instance = new OfflineInstallListeners(OfflineInstallModule.listenerProvider(scopedInjector));
          } finally {
            // The pooled scope is released even when construction throws.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public OfflineInstallListeners(Provider<Set<OfflineInstallListener>> listenerProvider) {
    super(listenerProvider);
  }

  public void notifyInstallFailed(final String packageName) {
    // Listeners are called in turn on the caller's thread, so an exception from one stops the
    // listeners after it.
    for (OfflineInstallListener listener : getListeners()) {
      listener.onInstallFailed(packageName);
    }
  }

  public void notifyInstallCancelled(final String packageName) {
    for (OfflineInstallListener listener : getListeners()) {
      listener.onInstallCancelled(packageName);
    }
  }

  public void notifyInstallReady(String packageName, ReleaseInfo releaseInfo, UpdateInfo updateInfo) {
    for (OfflineInstallListener listener : getListeners()) {
      listener.onInstallReady(packageName, releaseInfo, updateInfo);
    }
  }

}
