package com.facebook.oxygen.common.executors.mainthread;

import com.facebook.infer.annotation.Nullsafe;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Logger;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class GuavaLogHandlerInstaller {
  public static final AtomicBoolean installed = new AtomicBoolean(false);
  private static final Handler loggingHandler = new GuavaLogHandler();

  /** Installs the logging handler on guava's logger, only once. */
  public static synchronized void install() {
    // getAndSet lets only the first call go on, so later calls return at once and the handler is
    // never added twice.
    if (installed.getAndSet(true)) {
      return;
    }

    // instantiated to make sure the class is loaded
    new com.google.common.util.concurrent.ExecutionList();

    // install to the guava's logger
    Logger guavaLogger = Logger.getLogger(com.google.common.util.concurrent.ExecutionList.class.getName());
    guavaLogger.addHandler(loggingHandler);
  }
}
