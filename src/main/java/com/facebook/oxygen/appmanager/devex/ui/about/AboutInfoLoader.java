/*
 * Holds lazy providers for the logger, executor, package manager and context, all resolved through
 * a child injection scope. refreshStubStatus hands a StubSignatureTask to the executor, and that
 * task reads the package-private providers directly.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;

import java.util.concurrent.ExecutorService;

/**
 * Checks the redirect stub's status in the background for the About activity.
 */
public class AboutInfoLoader {
  final Provider<AnalyticsLogger> analyticsClient;

  private final Provider<ExecutorService> executor;

  final Provider<PackageManager> packageManager;

  final Provider<Context> context;

  private InjectionContext injectionScope;

  /**
   * Enters the injector's scope only for the duration of construction; the finally block pops it
   * even if the constructor throws.
   */
  public static final AboutInfoLoader newInstance(
      InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AboutInfoLoader(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AboutInfoLoader(InjectionContext injector) {
    // All four providers below resolve through this child context rather than the injector passed
    // in.
    injectionScope = new InjectionContext(0, injector);
    analyticsClient = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    executor = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.EXECUTOR_SERVICE, injectionScope);
    packageManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    context = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.CONTEXT, injectionScope);
  }

  public void refreshStubStatus() {
    // Returns at once. Each call queues a separate task, so each call produces its own log
    // attempt.
    executor.get().execute(new StubSignatureTask(this));
  }
}
