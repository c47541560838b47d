/*
 * Records process-auditing counters. Each recordCounter call becomes a path built by WakeupPaths
 * from the restricted-mode state, this process's package and process names, a tag, the counter
 * name and the type value. The counter at that path is then incremented in CountersStore. Nothing
 * is recorded unless the appmanager_process_auditor flag is enabled. Package and process names are
 * resolved once, in the constructor. Exceptions thrown while resolving names or logging counters
 * go to ErrorLogger instead of the caller, and a failure of that reporting is swallowed.
 */
package com.facebook.oxygen.appmanager.common.processaudit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.process.ProcessNames;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;
import com.facebook.oxygen.common.util.processauditing.WakeupPaths;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ProcessAuditorImpl implements ProcessAuditor {
  private static volatile ProcessAuditorImpl instance;

  /**
   * Each dependency is a Provider whose get() is called at its point of use.
   */
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.scopeProvider);
  private final Provider<FeatureFlags> gatekeeper =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, this.scopeProvider);
  private final Provider<CountersStore> eventLogger =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE, this.scopeProvider);
  private final Provider<Context> context =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.scopeProvider);

  private final Provider<RestrictedModeController> restrictedMode =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this.scopeProvider);
  /**
   * Resolved once in the constructor and reused in every counter path.
   */
  private final String packageName;
  private final String processName;
  private InjectionContext scopeProvider;

  /**
   * Looks the instance up in InjectorRegistry under the PROCESS_AUDITOR_IMPL binding key.
   * ProcessAuditorModule obtains the auditor this way.
   */
  public static final ProcessAuditorImpl getInstance(InjectionContext injectionContext) {
    return (ProcessAuditorImpl) InjectorRegistry.getInstance(ProcessAuditorModule.Ids.tertiaryCounterId, injectionContext, null);
  }

  /**
   * Creation happens under the class lock with the scoped injector entered. exitScope and release
   * sit in finally blocks, so the scope and the pooled context are undone even if construction
   * throws. When obtain returns null, nothing is created and the current instance, possibly null,
   * is returned.
   */
  public static final ProcessAuditorImpl provide(
      InjectionContext injectionContext, Object qualifiers) {
    if (instance == null) {
      synchronized (ProcessAuditorImpl.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = injectionContext.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new ProcessAuditorImpl(scopedContext);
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

  public ProcessAuditorImpl(InjectionContext injectionContext) {
    this.scopeProvider = new InjectionContext(0, injectionContext);

    // A failure to resolve either name is reported and replaced by a fallback string, so
    // construction does not fail because of a missing name.
    packageName = getPackageName();
    processName = getProcessName();
  }

  @SuppressLint("CatchGeneralException")
  private String getProcessName() {
    String processName;
    try {
      processName = ProcessNames.getCurrentProcessName();
      if (!StringUtils.isEmpty(processName)) {
        return processName;
      }
    } catch (Exception e) {
      reportError("ProcessAuditorImpl_processname_exception", e);
    }

    return "UNKNOWN_PROCESS";
  }

  @SuppressLint("CatchGeneralException")
  private String getPackageName() {
    if (context == null) {
      return "UNKNOWN_PACKAGE";
    }
    String packageName;
    try {
      packageName = context.get().getPackageName();
      if (!StringUtils.isEmpty(packageName)) {
        return packageName;
      }
    } catch (Exception e) {
      reportError("ProcessAuditorImpl_packagename_exception", e);
    }

    return "UNKNOWN_PACKAGE";
  }

  @Override
  public void recordCounter(Class<?> clazz, String counterName, CounterTypes type) {
    safeIncrementCounter(clazz, counterName, type);
  }

  @Override
  public void recordCounter(String featureName, String counterName, CounterTypes type) {
    safeIncrementCounter(featureName, counterName, type);
  }

  /**
   * Read on every logCounter call rather than cached in a field.
   */
  private boolean isAuditingEnabled() {
    return gatekeeper.get().isEnabled("appmanager_process_auditor");
  }

  @SuppressLint("ReflectionMethodUse")
  private String getTagForClass(Class<?> clazz) {
    return (clazz != null) ? sanitizeTag(clazz.getSimpleName()) : "EMPTY_CLASS_ERROR";
  }

  private String sanitizeTag(String tag) {
    return !TextUtils.isEmpty(tag) ? tag : "EMPTY_CLASS_ERROR";
  }

  private void safeIncrementCounter(Class<?> clazz, String counterName, CounterTypes type) {
    logCounter(getTagForClass(clazz), counterName, type.getValue());
  }

  /**
   * The feature name is passed through as given. logCounter sanitizes every tag, so an empty or
   * null feature name still becomes EMPTY_CLASS_ERROR.
   */
  private void safeIncrementCounter(String localTag, String counterName, CounterTypes type) {
    logCounter(localTag, counterName, type.getValue());
  }

  @SuppressLint("CatchGeneralException")
  private void logCounter(String tag, String counterName, String type) {
    try {
      if (!isAuditingEnabled()) {
        return;
      }

      String path = WakeupPaths.buildPath(
          restrictedMode.get().isRestricted(),
          packageName,
          processName,
          sanitizeTag(tag),
          counterName,
          type);

      eventLogger.get().incrementCounter(path);
    } catch (Exception exception) {
      reportError("ProcessAuditorImpl_counter_exception", exception);
    }
  }

  @SuppressLint("CatchGeneralException")
  private void reportError(String errorKey, Throwable e) {
    try {
      errorReporter.get().logError(errorKey, e);
    } catch (Exception ex) {
      // noop
    }
  }
}
