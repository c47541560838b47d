/*
 * Answers main-thread checks by comparing the current thread with the thread of Android's main
 * Looper. One getInstance looks the object up in InjectorRegistry under its binding id; the
 * two-argument variant builds a new instance on every call.
 */
package com.facebook.oxygen.common.executors.mainthread;

import android.os.Handler;
import android.os.Looper;

import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.executors.ExecutorsModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MainThreadCheckerImpl implements MainThreadChecker {
  private Handler mainHandler;

  public static final MainThreadCheckerImpl getInstance(
      final InjectionContext injectionContext) {
    return (MainThreadCheckerImpl)
        InjectorRegistry.getInstance(
            ExecutorsModule.BindingIds.MAIN_THREAD_CHECKER_IMPL,
            injectionContext,
            null);
  }

  public static final MainThreadCheckerImpl getInstance(
      final InjectionContext injectionContext, final Object ignored) {
    return new MainThreadCheckerImpl();
  }

  public MainThreadCheckerImpl() {
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public boolean isOnMainThread() {
    // Compares Thread objects by identity, so it works from any thread without posting to the main
    // looper.
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
