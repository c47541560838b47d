/*
 * Base JobIntentService that records a wakeup counter with the process auditor in onCreate and on
 * each onHandleWork, then hands the intent to the subclass's processWork.
 */
package com.facebook.oxygen.common.service;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * Light wrapper around JobIntentService which integrates with process auditor.
 *
 * <p>Clients must implement processWork(Intent).
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class OxpJobIntentService extends JobIntentService {

  private Provider<ProcessAuditor> processAuditor;
  private Provider<ErrorLogger> errorReporter;

  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void auditEvent(final String method) {
    // Audit failures, and failures while reporting them, are swallowed so auditing never blocks
    // the work; reports name the class by its simple name.
    final Class<? extends OxpJobIntentService> clazz = this.getClass();
    try {
      processAuditor.get().recordCounter(clazz, method, ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter
            .get()
            .logError("OxpJobIntentService_PROCESS_AUDITOR_CRASHED", clazz.getSimpleName(), e);
      } catch (Exception ex) {
        // Explicit do nothing.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Providers must be set before auditEvent runs, since auditEvent dereferences them; they are
    // resolved with the service itself as context.
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
    auditEvent("onCreate");
  }

  @Override
  protected final void onHandleWork(Intent intent) {
    // Exceptions from processWork are not caught here.
    auditEvent("onHandleWork");
    processWork(intent);
  }

  /**
   * Implement work here.
   *
   * @param intent Describes the requested operation.
   */
  protected abstract void processWork(Intent intent);
}
