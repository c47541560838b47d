/*
 * Builds the handler threads for the analytics2 logger, taking each thread from the default
 * factory and attaching one shared FactoryExceptionHandler to it. The constructor resolves an
 * injector from the app context and then creates the handler, which keeps a reference to this
 * factory and reads that injector only when a thread fails.
 */
package com.facebook.oxygen.common.analytics;

import android.content.Context;
import android.os.HandlerThread;

import com.facebook.analytics2.logger.DefaultHandlerThreadFactory;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.threads.ThreadHandlers;

/**
 * A HandlerThread factory that extends the default implementation but adds an uncaught
 * exception handler to the threads it creates.
 */
public class Analytics2HandlerThreadFactory extends DefaultHandlerThreadFactory {
  InjectionContext injector;

  private final Thread.UncaughtExceptionHandler exceptionHandler;

  public Analytics2HandlerThreadFactory(Context appContext) {
    super(appContext);
    // The injector set here is what FactoryExceptionHandler later reads through this factory to
    // find the error logger.
    injectFields(appContext, this);
    exceptionHandler = new FactoryExceptionHandler(this);
  }

  private static final void injectFields(
      Context param0, Analytics2HandlerThreadFactory param1) {
    InjectionContext injectionContext = ServiceLocator.get(param0);
    setInjector(injectionContext, param1);
  }

  public static final void setInjector(
      InjectionContext param0, Analytics2HandlerThreadFactory param1) {
    param1.injector = new InjectionContext(1, param0);
  }

  @Override
  public HandlerThread createHandlerThread(String threadName, int tid) {
    // Every thread from the parent factory gets the same handler instance, so one handler serves
    // all threads of this factory.
    return ThreadHandlers.withUncaughtHandler(
        super.createHandlerThread(threadName, tid), exceptionHandler);
  }
}
