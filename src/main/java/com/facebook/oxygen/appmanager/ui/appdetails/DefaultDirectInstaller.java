/*
 * Provides one process-wide DirectInstaller built on the application injector. getInstance creates
 * it at most once under a class lock, and later calls return the cached field.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/** Fallback installer that only reports a warning and declines every install. */
public class DefaultDirectInstaller implements DirectInstaller {

  private InjectionContext scope;
  private final Provider<ErrorLogger> errorReporter;
  /**
   * volatile so the unsynchronized null check in getInstance sees a fully built instance published
   * by another thread.
   */
  private static volatile DefaultDirectInstaller instance = null;

  public static final DefaultDirectInstaller getInstance(InjectionContext injectorLike, Object ignored) {
    if (instance == null) {
      // Double-checked: threads that saw null wait on the class lock, and the pooled context and
      // scope are set up only inside it.
      synchronized (DefaultDirectInstaller.class) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, injectorLike);
        // If obtain returns null, nothing is built and the method returns the field as it stands,
        // which can still be null.
        if (pooledInjectionContext != null) {
          try {
            // Built against the application injector, not the caller's, so the shared instance
            // does not depend on a shorter-lived scope.
            InjectionContext rootInjector = injectorLike.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(rootInjector);
              instance = new DefaultDirectInstaller(rootInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            // Released in finally so the pooled context is returned even when construction throws.
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public DefaultDirectInstaller(InjectionContext injectorLike) {
    this.scope = new InjectionContext(0, injectorLike);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, scope);
  }

  @Override
  public boolean install(Context context, AppDetails appDetails, boolean updatePreloaded) {
    errorReporter
        .get()
        .logWarning(
            "DefaultAppInstaller",
            "DefaultDirectInstaller should not handle installs. "
                + "Modules should provide their own implementations of DirectInstaller");
    return false;
  }
}
