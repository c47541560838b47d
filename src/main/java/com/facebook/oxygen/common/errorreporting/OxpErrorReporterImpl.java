/*
 * Reports soft errors and custom fields to ACRA, with optional sampling and a fail-harder mode.
 * report counts each call. When the fail-harder flag is set, a soft error terminates the process;
 * otherwise a SoftErrorHandleTask goes to the injected executor, which uses shouldReport and
 * annotateFrequency to decide whether to forward the error and with what category. Custom fields
 * go into ACRA's in-memory data at once, and through logSoftError also into the persistent store
 * on the executor. Every dependency is a Provider resolved at use time, and provideInstance
 * creates one shared instance.
 */
package com.facebook.oxygen.common.errorreporting;

import android.annotation.SuppressLint;

import com.facebook.acra.CustomReportDataSupplier;
import com.facebook.acra.ErrorReporter;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeState;
import com.facebook.oxygen.common.errorreporting.acra.OxpAcraConfig;
import com.facebook.oxygen.common.errorreporting.acra.PersistentCustomDataStore;
import com.facebook.oxygen.common.errorreporting.logging.BaseErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;
import com.facebook.preloads.platform.common.counters.CountersStore;

import java.util.Random;
import java.util.concurrent.ExecutorService;

/** Reports soft errors and custom data through ACRA's {@link ErrorReporter}. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OxpErrorReporterImpl extends BaseErrorLogger {

  private static volatile OxpErrorReporterImpl instance;
  private InjectionContext scope;
  private final Provider<Boolean> softErrorCountersEnabled;
  private final Provider<ExecutorService> executor;
  private final Provider<CountersStore> counters;
  private final Provider<Random> random;
  /**
   * Package-visible so SoftErrorHandleTask can decide whether a failure while forwarding a report
   * is rethrown.
   */
  final Provider<Boolean> rethrowOnFailure;
  private final Provider<Boolean> samplingEnabled;
  private final Provider<DiagnosticsModeState> sampler;
  /**
   * Package-visible so the helper tasks can forward sampled errors through it.
   */
  final Provider<ErrorReporter> errorReporter;
  final Provider<PersistentCustomDataStore> customDataReporter;

  public static final OxpErrorReporterImpl getInstance(final InjectionContext injectionContext) {
    return (OxpErrorReporterImpl)
        InjectorRegistry.getInstance(
            ErrorReporterModule.ErrorReporterIds.reporterId, injectionContext, null);
  }

  public static final OxpErrorReporterImpl provideInstance(
      final InjectionContext injectionContext, final Object hint) {
    if (instance == null) {
      synchronized (OxpErrorReporterImpl.class) {
        final PooledInjectionContext pooledScope =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledScope != null) {
          try {
            final InjectionContext injector = injectionContext.getInjector();
            try {
              InjectorRegistry.enterScope(injector);
              instance = new OxpErrorReporterImpl(injector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledScope.release();
          }
        }
      }
    }
    return instance;
  }

  public OxpErrorReporterImpl(InjectionContext injector) {
    this.executor = InjectorRegistry.getProvider(BindingKeys.EXECUTOR_SERVICE, scope);
    // Bound to the SOFT_ERROR_FAIL_HARDER key; report reads it to choose termination over the
    // sampled path for soft errors.
    this.softErrorCountersEnabled =
        InjectorRegistry.getProvider(BindingKeys.SOFT_ERROR_FAIL_HARDER, scope);
    this.samplingEnabled =
        InjectorRegistry.getProvider(BindingKeys.SOFT_ERROR_SAMPLING_ENABLED, scope);
    this.rethrowOnFailure =
        InjectorRegistry.getProvider(BindingKeys.SOFT_ERROR_RETHROW_ON_FAILURE, scope);
    this.random = InjectorRegistry.getProvider(BindingKeys.RANDOM, scope);
    this.errorReporter = InjectorRegistry.getProvider(BindingKeys.errorReportingPrimaryId, scope);
    this.customDataReporter =
        InjectorRegistry.getProvider(BindingKeys.PERSISTENT_CUSTOM_DATA_STORE, scope);
    this.counters = InjectorRegistry.getProvider(BindingKeys.COUNTERS_STORE, scope);
    this.sampler = InjectorRegistry.getProvider(BindingKeys.DIAGNOSTICS_MODE_STATE, scope);
    this.scope = new InjectionContext(0, injector);
  }

  /** Add frequency to tag if sampling is enabled. */
  String annotateFrequency(String tag, int freq) {
    // Example: with sampling on and freq 4, tag "db" becomes "db [freq=4]". With freq 1 or
    // sampling off, the tag comes back unchanged.
    return isSamplingEnabled() && freq != 1 ? tag + " [freq=" + freq + "]" : tag;
  }

  /** Checks if error should be reported. */
  boolean shouldReport(int freq) {
    // Diagnostics mode reports everything. Otherwise every error passes when sampling is off or
    // freq is 1. With freq 10, an error passes when a random int divides evenly by 10, about one
    // call in ten.
    return sampler.get().isEnabled()
        ? true
        : !isSamplingEnabled() || freq == 1 || random.get().nextInt() % freq == 0;
  }

  /** report a soft error using report data passed in. */
  @Override
  public void report(ErrorReport data) {
    // Counted before the branch, so the reported counter includes calls later dropped by sampling
    // or ending in termination.
    countReported();
    // Only soft errors can fail harder; other reports take the executor path even when the flag is
    // set.
    if (data.isSoft() && softErrorCountersEnabled.get()) {
      reportAndTerminate(data);
    } else {
      final String message = data.getMessage();
      // The exception is built on the calling thread, so its stack trace shows the caller rather
      // than the executor thread.
      final SoftErrorHandleTask task =
          new SoftErrorHandleTask(
              this, data, message, new SoftErrorException(message, data.getThrowable()));
      executor.get().execute(task);
    }
  }

  private void reportAndTerminate(ErrorReport data) {
    // The message is stored as ACRA custom data first, so it goes out with the terminating report.
    ErrorReporter.putCustomData(
        OxpAcraConfig.CustomFields.SOFT_ERROR_MESSAGE.getFieldName(), data.getMessage());
    DebugLogger.debug("OxpErrorReporterImpl", "category: %s message: %s", data.getTag(), data.getMessage());
    RuntimeException exception =
        new RuntimeException(
            "Soft error FAILING HARDER: "
                + data.getTag()
                + ", "
                + data.getMessage(),
            data.getThrowable());
    // The RuntimeException wraps the original throwable with tag and message, and is handed to
    // reportErrorAndTerminate for the current thread.
    errorReporter.get().reportErrorAndTerminate(Thread.currentThread(), exception);
  }

  @Override
  public void addCustomField(String key, String value) {
    ErrorReporter.putCustomData(key, value);
  }

  @Override
  public void logSoftError(String key, String value) {
    // Sets the in-memory field at once, then queues the persistent write so that disk access stays
    // off the calling thread.
    addCustomField(key, value);
    executor.get().execute(new CustomDataTask(this, key, value));
  }

  @Override
  public void addCustomDataSupplier(String key, CustomReportDataSupplier customDataSupplier) {
    errorReporter.get().putLazyCustomData(key, customDataSupplier);
  }

  @Override
  public void reportMessage(String message) {
    errorReporter.get().setUserId(message);
  }

  private void countReported() {
    incrementCounter("/softerrors/reported");
  }

  final void countDropped() {
    incrementCounter("/softerrors/dropped");
  }

  final void countSampled() {
    incrementCounter("/softerrors/sampled");
  }

  @SuppressLint("CatchGeneralException")
  private void incrementCounter(String name) {
    try {
      // Counter failures are logged and swallowed, so a failing counters store does not interrupt
      // reporting.
      counters.get().incrementCounter(name);
    } catch (Exception e) {
      DebugLogger.error("OxpErrorReporterImpl", "Unable to increment counter", e);
    }
  }

  /**
   * @return whether sampling is enabled. Sampling does not apply when diagnostics mode is
   *     enabled.
   */
  private boolean isSamplingEnabled() {
    return samplingEnabled.get() && !sampler.get().isEnabled();
  }
}
