package com.facebook.oxygen.appmanager.common.oobe;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/** Helper class to determine if device is out of box setup mode (e.g. first boot) */
public class OobeChecker {
  private static volatile OobeChecker instance;

  private static final Class<?> logClass = OobeChecker.class;

  public static final String PREFS_KEY_CHECK_COUNT = "/oxygen/oobe/check_count";

  // Check OOBE status only the first N number of times
  public static final int COUNT_THRESHOLD = 100;

  private final Provider<ContentResolver> contentResolver;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<SharedPreferences> prefs;
  private InjectionContext scopeProvider;

  /**
   * If obtain returns null, no instance is built and null is returned. The scoped context is
   * pushed only around the constructor and popped in finally, even if the constructor throws.
   */
  public static final OobeChecker provide(InjectionContext injectionContext, Object qualifiers) {
    if (instance == null) {
      synchronized (OobeChecker.class) {
        PooledInjectionContext pooledInjectionContext =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext scopedContext = injectionContext.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new OobeChecker(scopedContext);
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

  public OobeChecker(InjectionContext injectionContext) {
    this.scopeProvider = new InjectionContext(0, injectionContext);
    this.contentResolver =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, this.scopeProvider);
    this.errorReporter =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.scopeProvider);
    this.prefs =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scopeProvider);
  }

  /**
   * Check if OOBE is in progress. Maintains a count of how many times this has been run by the app
   * manager and if the count has threshold has been reached it will always return false;
   *
   * @return True unless boot state indicates otherwise or number of checks performed is above the
   *     threshold
   */
  public boolean checkOobeInProgress() {
    // Once the stored count reaches 100, this returns false without reading settings, even on a
    // device that is still unprovisioned.
    if (isOobeThresholdReached()) return false;

    int count = prefs.get().getInt(PREFS_KEY_CHECK_COUNT, 0);
    // The count is incremented on every check before settings are read. apply() persists it
    // asynchronously.
    prefs.get().edit().putInt(PREFS_KEY_CHECK_COUNT, ++count).apply();

    // The device is still in setup while it is not provisioned.
    boolean isBooting = android.provider.Settings.Global.getInt(
        contentResolver.get(), Settings.Global.DEVICE_PROVISIONED, 0) == 0;

    // This warning fires only on the call that takes the count to 100 while setup is still
    // running. Later calls return early at the threshold check.
    if (count >= COUNT_THRESHOLD && isBooting) {
      DebugLogger.warn(logClass, "OOBE threshold was reached and OOBE is still in progress.");
      errorReporter.get().logWarning(
          "OOBE_THRESHOLD_REACHED",
          "Threshold " + COUNT_THRESHOLD + " reached and OOBE is still in progress.");
    }
    return isBooting;
  }

  /** Check if the number of OOBE checks reached the threshold. */
  public boolean isOobeThresholdReached() {
    return prefs.get().getInt(PREFS_KEY_CHECK_COUNT, 0) >= COUNT_THRESHOLD;
  }
}
