/*
 * Asserts that code is, or is not, running on the main thread, using a MainThreadChecker obtained
 * through a provider. Each assert asks the provider for the checker at call time and uses Guava's
 * Preconditions.checkState. A failed check throws IllegalStateException carrying the given or
 * default message.
 */
package com.facebook.oxygen.common.executors.mainthread;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.google.common.base.Preconditions;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ThreadEnforcerImpl implements ThreadEnforcer {
  private final Provider<MainThreadChecker> mainThreadChecker;
  private InjectionContext scope;

  public static final ThreadEnforcerImpl getInstance(
      final InjectionContext injectionContext) {
    return (ThreadEnforcerImpl)
        InjectorRegistry.getInstance(
            ExecutorsModule.BindingIds.THREAD_ENFORCER_IMPL,
            injectionContext,
            null);
  }

  public static final ThreadEnforcerImpl getInstance(
      final InjectionContext injectionContext, final Object ignored) {
    try {
      // Enters the scope before construction so the provider lookup runs inside it; finally exits
      // the scope even when the constructor throws.
      InjectorRegistry.enterScope(injectionContext);
      return new ThreadEnforcerImpl(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ThreadEnforcerImpl(final InjectionContext injectionContext) {
    mainThreadChecker =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.MAIN_THREAD_CHECKER,
            scope);
    scope = new InjectionContext(0, injectionContext);
  }

  /**
   * Not part of ThreadEnforcer; lets callers supply their own failure message for the main-thread
   * check.
   */
  public void assertMainThread(final String errorMessage) {
    Preconditions.checkState(
        mainThreadChecker.get().isOnMainThread(),
        errorMessage);
  }

  @Override
  public void assertMainThread() {
    assertMainThread("This operation must be run on UI thread.");
  }

  @Override
  public void assertNotMainThread(final String errorMessage) {
    // Negates the check: it passes off the main thread and throws IllegalStateException on it.
    Preconditions.checkState(
        !mainThreadChecker.get().isOnMainThread(),
        errorMessage);
  }

  @Override
  public void assertNotMainThread() {
    assertNotMainThread("This operation can't be run on UI thread.");
  }
}
