package com.facebook.oxygen.common.errorreporting;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/** Provides the error logger and its default flag. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ErrorReporterModule extends InjectionModule {

  /**
   * This is a separate cached reference from OxpErrorReporterImpl's own instance. It is volatile
   * for the unlocked check in provideErrorReporter.
   */
  private static volatile ErrorLogger instance = null;
  private static final Object lock = new Object();

  public static final class ErrorReporterIds {

    /** Binding id of {@link OxpErrorReporterImpl}. */
    public static final int reporterId = BindingKeys.OXP_ERROR_REPORTER_IMPL;

    public static final int softErrorFlagId = BindingKeys.ERROR_LOGGER;

    /**
     * Binding key for the boolean flag that indicates if the sampling of the error reports should
     * be enabled.
     */
    public static final int softErrorEnabledId = BindingKeys.SOFT_ERROR_SAMPLING_ENABLED;

    /** Flag to fail harder on soft errors that ask for it. */
    public static final int samplingId = BindingKeys.SOFT_ERROR_FAIL_HARDER;

    /** Flag to determine what to do when reporting a soft error fails. */
    public static final int counterId = BindingKeys.SOFT_ERROR_RETHROW_ON_FAILURE;
  }

  /**
   * Ignores both arguments and always returns defaultSoftErrorEnabled(), which is false.
   */
  public static final Boolean provideSoftErrorEnabled(
      InjectionContext injectionContext, Object hint) {
    return defaultSoftErrorEnabled();
  }

  static Boolean defaultSoftErrorEnabled() {
    return false;
  }

  /** Provides {@link OxpErrorReporterImpl} as the error logger. */
  public static final ErrorLogger provideErrorReporter(
      final InjectionContext injectionContext, final Object hint) {
    // Double-checked lazy init. If obtain returns null, nothing is cached and the result may be
    // null.
    if (instance == null) {
      synchronized (lock) {
        final PooledInjectionContext pooledScope =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledScope != null) {
          try {
            // The logger is whatever the reporterId binding provides, cast to
            // OxpErrorReporterImpl.
            instance =
                upcast(OxpErrorReporterImpl.getInstance(injectionContext.getInjector()));
          } finally {
            pooledScope.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Widens the impl to ErrorLogger, the type this provider returns.
   */
  static ErrorLogger upcast(OxpErrorReporterImpl instance) {
    return instance;
  }
}
