/*
 * Uncaught-exception handler that passes every throwable to ErrorLogger.logError under one fixed
 * category.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

  final UncaughtHandlerInstaller.UncaughtHandlerThreadFactory self;
  final ErrorLogger errorLogger;

  UncaughtExceptionLogger(UncaughtHandlerInstaller.UncaughtHandlerThreadFactory self, ErrorLogger errorLogger) {
    this.self = self;
    this.errorLogger = errorLogger;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    // The category never varies and the thread argument is not logged, so reports do not say which
    // pool thread failed.
    errorLogger.logError("AsyncTask.THREAD_POOL_EXECUTOR.UncaughtException", throwable);
  }
}
