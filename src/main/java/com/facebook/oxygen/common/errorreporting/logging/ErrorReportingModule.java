/*
 * Supplies error-reporting objects to the injection framework through static provider methods: the
 * process-wide ACRA ErrorReporter, the ErrorLogger bound under the logger id, and one shared
 * background executor. The executor is created lazily under a static lock and kept in a volatile
 * field for all later callers.
 */
package com.facebook.oxygen.common.errorreporting.logging;

import android.annotation.SuppressLint;

import com.facebook.acra.ErrorReporter;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.executors.factory.NamedThreadFactory;
import com.facebook.oxygen.common.executors.factory.ThreadPriority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Module providing bindings for OXP error reporting API.
 */
@SuppressLint("DefaultAsTrueBinding")
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class ErrorReportingModule extends InjectionModule {
  private static final Object executorLock = new Object();
  private static volatile ExecutorService executor;

  public static final ErrorReporter getErrorReporter(InjectionContext injectionContext, Object ignored) {
    return getDefaultReporter();
  }

  public static final ErrorLogger getErrorLogger(InjectionContext injectionContext) {
    // Looked up by id on each call rather than cached here.
    return (ErrorLogger) InjectorRegistry.getInstance(ResourceIds.tertiaryId, injectionContext, null);
  }

  public static final ExecutorService getExecutor(InjectionContext injectionContext, Object ignored) {
    if (executor == null) {
      synchronized (executorLock) {
        // The executor is only created when obtain returns a pooled context; otherwise the current
        // field value, possibly null, is returned.
        PooledInjectionContext ic = PooledInjectionContext.obtain(executor, injectionContext);
        if (ic != null) {
          try {
            injectionContext.getInjector();
            executor = createExecutor();
          } finally {
            // Released in finally so the pooled context is handed back even if creating the
            // executor throws.
            ic.release();
          }
        }
      }
    }

    return executor;
  }

  @SuppressLint("BadMethodUse-java.util.concurrent.ThreadPoolExecutor._Constructor")
  static ExecutorService createExecutor() {
      // Core size 0, maximum 1 and an unbounded queue: tasks run one at a time in submission order
      // on a single worker thread that starts on demand and exits after 60 seconds idle.
      return new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(), new NamedThreadFactory("ErrorReportingThread-", ThreadPriority.FOREGROUND));
  }

  static ErrorReporter getDefaultReporter() {
    return ErrorReporter.getInstance();
  }

  /**
   * Binding ids used by this module.
   */
  public static final class ResourceIds {
    public static final int primaryId = BindingIds.BindingKeys.errorReportingPrimaryId;
    public static final int secondaryId = BindingIds.BindingKeys.errorReportingSecondaryId;
    public static final int tertiaryId = BindingIds.BindingKeys.ERROR_LOGGER;
  }
}
