/*
 * Handles failures from initializers and listeners by turning each one into a soft error on
 * ErrorLogger. Each failure is wrapped in a RuntimeException whose message names the failing
 * object's class, with the original throwable kept as the cause. The category is a fixed prefix
 * followed by that class name.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.InitExceptionHandler;

public class InitFailureLogger implements InitExceptionHandler {

  private final Provider<ErrorLogger> errorLogger;

  private InjectionContext __injectioncontext;

  public static final InitFailureLogger create(
      InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new InitFailureLogger(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InitFailureLogger(InjectionContext injectioncontext) {
    // Set before the provider lookup, which receives this context.
    __injectioncontext = new InjectionContext(0, injectioncontext);
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectioncontext);
  }

  @Override
  public void onInitializerFailure(Object initializer, Throwable throwable) {
    String failureMsg = "Initializer failed: " + initializer.getClass().getName();
    RuntimeException exception = new RuntimeException(failureMsg, throwable);
    // The category is per class: an initializer of class a.b.Init logs under
    // "INIT_FAILURE_a.b.Init", so repeated failures of one class share a category.
    String category = "INIT_FAILURE_" + initializer.getClass().getName();
    errorLogger.get().logSoftError(category, exception);
  }

  @Override
  public void onListenerFailure(Object listener, Throwable throwable) {
    String failureMsg = "Listener failed: " + listener.getClass().getName();
    RuntimeException exception = new RuntimeException(failureMsg, throwable);
    // The listener prefix differs from the initializer prefix, so the two kinds of failure stay in
    // separate categories even for the same class.
    String category = "LISTENER_INIT_FAILURE_" + listener.getClass().getName();
    errorLogger.get().logSoftError(category, exception);
  }
}
