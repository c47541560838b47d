package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.EventFilter;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.qe.api.QuickExperimentProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Event blacklist checker
 */
public class AnalyticsBlacklist implements EventFilter, ConfigUpdateListener {
  // Blacklist is a list of event names joined by `,` in a QE.
  // Whitespace around each name is stripped out.
  private static final String BLACKLIST_QE = "sessionless__appmanager_analytics_blacklist";

  /**
   * Set only by getInstance. It is volatile so the unlocked null check sees a fully built object.
   */
  private static volatile AnalyticsBlacklist instance;

  private final Provider<QuickExperimentProvider> qeProvider;

  private volatile Set<String> blacklist;

  private InjectionContext injectionContext;

  /**
   * Double-checked creation: the lock is taken only while no instance exists, and the object is
   * built in the root injector's scope so it is shared process-wide. If the guard is not granted,
   * the current value of instance is returned as is.
   */
  public static final AnalyticsBlacklist getInstance(InjectionContext injector, Object ignored) {
    if (instance == null) {
      synchronized (AnalyticsBlacklist.class) {
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext rootInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(rootInjector);
              instance = new AnalyticsBlacklist(rootInjector);
            } finally {
              // Exit is in a finally block so a throwing constructor does not leave the root scope
              // entered.
              InjectorRegistry.exitScope();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  public AnalyticsBlacklist(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.qeProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER,
        injectionContext);
  }

  @Override
  public boolean shouldFilter(String eventName) {
    // Load the blacklist if we haven't already
    if (this.blacklist == null) {
      // The first call loads lazily. Later calls reuse the set until onConfigUpdate replaces it.
      loadBlacklist();
    }

    return (this.blacklist.contains(eventName));
  }

  /**
   * A callback to be called when QuickExperiments are updated.
   *
   * @param invalidParamNames Set of param names which have been updated
   */
  @Override
  public void onConfigsUpdated(Set<String> invalidParamNames) {
    // If our blacklist QE has updated, reload the blacklist
    if (invalidParamNames.contains(BLACKLIST_QE)) {
      loadBlacklist();
    }
  }

  private void loadBlacklist() {
    // A fresh set replaces the old one, so names removed from the config stop being filtered. A
    // null config leaves it empty.
    Set<String> newBlacklist = new HashSet<String>();

    String blacklistString =
        qeProvider.get().getString(0, QeConstants.qeChar, null);

    if (blacklistString == null) {
      // No blacklist configured; keep it empty
      this.blacklist = newBlacklist;
      return;
    }

    // For example, " a , b,," gives {"a", "b"} because split drops trailing empty pieces, but
    // "a,,b" also adds "".
    for (String item : blacklistString.split(",")) {
      newBlacklist.add(item.trim());
    }
    this.blacklist = newBlacklist;
  }
}
