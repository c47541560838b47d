/*
 * Brings up the per-process dependency injector and initialization for an Application, and hands
 * that injector to other threads. start() sets up logging and records the process name for crash
 * reports. It then builds the ServiceLocator from the process's root module and publishes it under
 * this object's monitor. Last, it launches the InitOrchestrator and records a process-created
 * counter. getInjector blocks on the same monitor until start has published the injector, so
 * calling it first on the thread that will run start blocks that thread for good.
 */
package com.facebook.oxygen.common.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.acra.ErrorReporter;
import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.common.process.ProcessInfo;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextHolder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.Provider;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.RootModules;
import com.facebook.oxygen.common.debug.OxpLogImpl;
import com.facebook.oxygen.common.errorreporting.acra.OxpAcraConfig;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;
import com.google.common.base.FinalizableReferenceQueue;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract ApplicationLike.
 */
public class AbstractApplicationLike implements ContextHolder, ApplicationStarter {
  protected final Application application;

  /**
   * Looked up through InjectorRegistry with this object as holder; get() on these providers is
   * called only in start, after the injector has been published.
   */
  private final Provider<InitOrchestrator> initOrchestrator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INIT_ORCHESTRATOR, this);
  private final Provider<Executor> executor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, this);
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<ProcessAuditor> processAuditor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
  /**
   * Assigned inside start while holding the monitor and read in getInjector under the same lock.
   */
  private ServiceLocator injector;

  public AbstractApplicationLike(Application application) {
    this.application = application;
  }

  @Override
  public Context getContext() {
    return getApplication();
  }

  public Application getApplication() {
    return application;
  }

  /**
   * The while loop rechecks after every wakeup, so a spurious wakeup just waits again; an
   * interrupt is rethrown as an unchecked RuntimeException.
   */
  @Override
  public final synchronized ServiceLocator getInjector() {
    try {
      while (injector == null) {
        wait();
      }
      return injector;
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Records PROCESS_CREATED under a fixed tag rather than the runtime class. A recording failure
   * is logged, and a logging failure is swallowed, so start never fails here.
   */
  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void recordProcessCreated() {
    try {
      processAuditor.get().recordCounter(
          "OxpAbstractApplicationLike",
          "onCreate",
          ProcessAuditor.CounterTypes.PROCESS_CREATED);
    } catch (Exception ex) {
      try {
        errorReporter.get().logError(
            "OxpAbstractApplicationLike_PROCESS_AUDITOR_CRASHED",
            getClass().getName(),
            ex);
      } catch (Exception ex2) {
        // Nothing we can do at this point.
      }
    }
  }

  @Override
  public void start() {
    // Only severe messages from this Guava logger get through.
    Logger.getLogger(FinalizableReferenceQueue.class.getName()).setLevel(Level.SEVERE);

    initLogging();
    ProcessInfo processInfo = ProcessInfo.current();
    recordProcessName(processInfo);
    // Building the injector and calling notifyAll under one lock means threads waiting in
    // getInjector wake only once the field is set.
    synchronized (this) {
      List<Module> modules = buildModules(processInfo);
      injector = ServiceLocator.create(getApplication(), modules);
      notifyAll();
    }
    // InitCompletionCallback runs on the injected executor, and its onFailure throws, so a failed
    // init future surfaces there as a RuntimeException.
    Futures.addCallback(
        initOrchestrator.get().start(), new InitCompletionCallback(this), executor.get());
    recordProcessCreated();
  }

  private void initLogging() {
    DebugLogger.setLoggerImpl(new OxpLogImpl(application.getPackageName()));
    // Debug builds pass level 3; all other builds pass 5.
    if (DebugFlags.isDebugBuild()) {
      DebugLogger.setLogLevel(3);
    } else {
      DebugLogger.setLogLevel(5);
    }
  }

  private static List<Module> buildModules(ProcessInfo processInfo) {
    // A single-element immutable list holding the root module that RootModules picks for this
    // process.
    return ImmutableList.of(RootModules.getRootModuleForProcess(processInfo));
  }

  private static void recordProcessName(ProcessInfo processInfo) {
    String processName = processInfo.getName();
    // TextUtils.isEmpty is true for both null and "", so either one is stored as the literal
    // "empty".
    if (TextUtils.isEmpty(processName)) {
      processName = "empty";
    }
    ErrorReporter.putCustomData(
        OxpAcraConfig.CustomFields.PROCESS_NAME_ON_START.getFieldName(), processName);
  }
}
