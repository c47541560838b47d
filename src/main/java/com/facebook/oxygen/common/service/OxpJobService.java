/*
 * Base JobService that records a wakeup counter with the process auditor in each of onCreate,
 * onStartJob, onStopJob and onDestroy, then delegates job start and stop to the subclass. It is
 * also a LifecycleOwner. Its registry is INITIALIZED when the base context is attached, moves to
 * CREATED in onCreate and to DESTROYED in onDestroy.
 */
package com.facebook.oxygen.common.service;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * Light wrapper around JobService which integrates with process auditor. In addition, adds a
 * LifecycleOwner implementation with lifecycle onCreate and onDestroy events.
 *
 * <p>Clients must implement: - startWork(JobParameters parameters). -
 * stopWork(JobParameters parameters).
 */
public abstract class OxpJobService extends JobService implements LifecycleOwner {
  private LifecycleRegistry lifecycleRegistry;
  private Provider<ErrorLogger> errorReporter;
  private Provider<ProcessAuditor> processAuditor;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // The registry is created here, before onCreate, so getLifecycle returns it as soon as the
    // base context is attached.
    lifecycleRegistry = new LifecycleRegistry(this);
    lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
  }

  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void auditEvent(String method) {
    // A failing auditor, or a failing report of that failure, is swallowed so that the job
    // callbacks still run.
    try {
      processAuditor
          .get()
          .recordCounter(this.getClass(), method, ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter
            .get()
            .logError("OxpJobService_PROCESS_AUDITOR_CRASHED", this.getClass().getName(), e);
      } catch (Exception e1) {
        // Explicit do nothing.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Providers are resolved before auditEvent, which dereferences them, and the CREATED state is
    // set only after the audit.
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
    auditEvent("onCreate");
    lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
  }

  @Override
  public void onDestroy() {
    // The state becomes DESTROYED before the platform's onDestroy runs.
    auditEvent("onDestroy");
    lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    super.onDestroy();
  }

  @Override
  public final boolean onStartJob(JobParameters parameters) {
    auditEvent("onStartJob");
    // The subclass's result is returned unchanged: under JobService, true means the job keeps
    // running off the main thread until jobFinished is called.
    return startWork(parameters);
  }

  @Override
  public final boolean onStopJob(JobParameters parameters) {
    auditEvent("onStopJob");
    // Returning true from stopWork asks the scheduler to reschedule the job.
    return stopWork(parameters);
  }

  /**
   * Implement work here.
   *
   * @param parameters Describes the requested operation.
   */
  public abstract boolean startWork(JobParameters parameters);

  /**
   * Stop the work.
   *
   * @param parameters Describes the parameters passed to the service.
   */
  public abstract boolean stopWork(JobParameters parameters);

  @Override
  public Lifecycle getLifecycle() {
    return lifecycleRegistry;
  }
}
