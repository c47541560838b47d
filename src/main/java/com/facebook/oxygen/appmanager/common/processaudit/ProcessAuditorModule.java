/*
 * Provides the process-wide ProcessAuditor binding. The first provide call that gets a pooled
 * context fetches ProcessAuditorImpl from the registry through a scoped injector and caches it in
 * a volatile field guarded by a private lock. Later calls return that cached object. Ids maps
 * three names to binding keys, and tertiaryCounterId is the key ProcessAuditorImpl.getInstance
 * uses to look itself up.
 */
package com.facebook.oxygen.appmanager.common.processaudit;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class ProcessAuditorModule extends InjectionModule {
  private static final Object lock = new Object();

  private static volatile ProcessAuditor instance;

  public static final class Ids {
    public static final int primaryCounterId = BindingIds.BindingKeys.PRIMARY_COUNTER;
    public static final int secondaryCounterId = BindingIds.BindingKeys.SECONDARY_COUNTER;
    public static final int tertiaryCounterId = BindingIds.BindingKeys.PROCESS_AUDITOR_IMPL;
  }

  /**
   * release sits in a finally block, so the pooled context is returned even if the registry lookup
   * throws. If obtain returns null, the field stays unset and null may be returned.
   */
  public static final ProcessAuditor provide(
      InjectionContext injectionContext, Object qualifiers) {
    if (instance == null) {
      synchronized (lock) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            instance = asAuditor(ProcessAuditorImpl.getInstance(injectionContext.getScopedInjector()));
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Only upcasts the implementation to the interface type; nothing is wrapped, so callers receive
   * the same object.
   */
  static ProcessAuditor asAuditor(ProcessAuditorImpl instance) {
    return instance;
  }
}
