/*
 * Sends the dogfooder settings uid string to ErrorLogger as a message at startup, and again
 * whenever a watched preference key changes. getInstance builds one shared reporter from the
 * application injector and keeps it in a static field. The nested listener watches
 * DogfooderSettings.uidKeys. On any change it fetches the reporter through its injector binding
 * and calls the refresh method, which repeats the same report.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.preloads.platform.common.prefs.PreferenceKeyWatcher;

import java.util.Collection;

/**
 * A component that reports experiments on startup and reports them again
 * when the watched keys change.
 */
public class ExperimentsStartupReporter implements Initializer {
  /**
   * Volatile so that a thread skipping the lock because the field is non-null also sees a fully
   * built object.
   */
  private static volatile ExperimentsStartupReporter instance;

  private final Provider<ErrorLogger> errorLogger;
  private final Provider<DogfooderSettings> experimentsManager;

  private InjectionContext __injectioncontext;

  // lazily creates the singleton from the root injector
  public static final ExperimentsStartupReporter getInstance(
      InjectionContext injectionContext, Object unused) {
    if (instance == null) {
      synchronized (ExperimentsStartupReporter.class) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        // Construction happens only when obtain returns a context; otherwise the field can stay
        // null and null is returned.
        if (pooledContext != null) {
          try {
            // Built in the application injector's scope rather than the caller's, so the shared
            // instance does not depend on whichever context asked first.
            InjectionContext pic = injectionContext.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(pic);
              instance = new ExperimentsStartupReporter(pic);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            // Released in the outer finally so the pooled context is returned even if construction
            // fails.
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public ExperimentsStartupReporter(InjectionContext injectioncontext) {
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectioncontext);
    experimentsManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_SETTINGS, __injectioncontext);
    __injectioncontext = new InjectionContext(0, injectioncontext);
  }

  @Override
  public void run() {
    reportExperiments();
  }

  /**
   * Private, but still reachable from the nested listener, since Java lets nested classes call
   * their outer class's private methods.
   */
  private void refreshExperimentsReport() {
    reportExperiments();
  }

  public void reportExperiments() {
    String uid = getExperimentsSnapshot();
    // The whole snapshot string is the message; nothing else is added to it.
    errorLogger.get().reportMessage(uid);
  }

  public String getExperimentsSnapshot() {
    // The snapshot is whatever getUid returns when given a null argument.
    return experimentsManager.get().getUid(null);
  }

  /**
   * A listener for experiment changes.
   */
  public static class ExperimentsReporterListener implements PreferenceKeyWatcher {
    /**
     * Looked up through the injector binding rather than held directly, so each key change reaches
     * the instance that binding supplies.
     */
    private final Provider<ExperimentsStartupReporter> experimentsProvider;

    private InjectionContext __injectioncontext;

    public static final ExperimentsReporterListener create(
        InjectionContext injectionContext, Object unused) {
      try {
        InjectorRegistry.enterScope(injectionContext);
        return new ExperimentsReporterListener(injectionContext);
      } finally {
        InjectorRegistry.exitScope();
      }
    }

    public ExperimentsReporterListener(InjectionContext injectioncontext) {
      experimentsProvider =
          InjectorRegistry.getProvider(BindingIds.BindingKeys.EXPERIMENTS_STARTUP_REPORTER, __injectioncontext);
      __injectioncontext = new InjectionContext(0, injectioncontext);
    }

    @Override
    public Collection<String> getWatchedKeys() {
      // Only these keys trigger onKeyChanged; changes to other preferences are not reported.
      return DogfooderSettings.uidKeys;
    }

    @Override
    public void onKeyChanged(String key) {
      // The changed key is ignored: any watched change causes one full re-report.
      experimentsProvider.get().refreshExperimentsReport();
    }
  }
}
