/*
 * At initialization, replaces the thread factory of AsyncTask's shared pool executor with a
 * wrapper. The wrapper attaches an error-logging uncaught-exception handler to each new thread.
 * Thread creation still goes to the previous factory, and ThreadHandlers then sets the handler on
 * the returned thread. Only the factory changes, so threads the pool had already created before
 * run() keep their old handler.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.oxygen.common.threads.ThreadHandlers;

import android.os.AsyncTask;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Installs our uncaughtExceptionHandler on threads created by
 * AsyncTask.THREAD_POOL_EXECUTOR. The executor's ThreadFactory is replaced
 * with one that wraps the Threads it creates.
 */
public class UncaughtHandlerInstaller implements Initializer {

  private final Provider<ErrorLogger> errorLogger;

  private InjectionContext __injectioncontext;

  public static final UncaughtHandlerInstaller create(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new UncaughtHandlerInstaller(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public UncaughtHandlerInstaller(InjectionContext injectioncontext) {
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectioncontext);
    __injectioncontext = new InjectionContext(0, injectioncontext);
  }

  @Override
  public void run() {
    // Only ThreadPoolExecutor exposes getThreadFactory and setThreadFactory, so any other executor
    // type is left untouched.
    if (!(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor)) {
      return;
    }

    ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    ThreadFactory oldFactory = executor.getThreadFactory();
    // Guards against wrapping twice when run() executes more than once, which would otherwise
    // chain a wrapper around a wrapper.
    if (oldFactory instanceof UncaughtHandlerThreadFactory) {
      return;
    }

    // The ErrorLogger is resolved here, so the factory keeps that one instance for every thread it
    // creates later.
    executor.setThreadFactory(new UncaughtHandlerThreadFactory(errorLogger.get(), oldFactory));
  }

  static class UncaughtHandlerThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Builds one handler instance and shares it across all threads this factory produces.
     */
    private UncaughtHandlerThreadFactory(ErrorLogger errorLogger, ThreadFactory delegate) {
      this.delegate = delegate;
      this.exceptionHandler = new UncaughtExceptionLogger(this, errorLogger);
    }

    @Override
    public Thread newThread(Runnable runnable) {
      // The delegate creates the thread first, so its name, priority and daemon setting are kept;
      // only the handler is added.
      return ThreadHandlers.withUncaughtHandler(
          delegate.newThread(runnable),
          exceptionHandler);
    }
  }
}
