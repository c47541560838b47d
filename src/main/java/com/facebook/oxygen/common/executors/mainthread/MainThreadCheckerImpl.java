package com.facebook.oxygen.common.executors.mainthread;

import android.os.Handler;
import android.os.Looper;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.Injector;
import com.facebook.oxygen.common.executors.ExecutorsModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class MainThreadCheckerImpl implements MainThreadChecker {
  private Handler mainHandler;

  public static final MainThreadCheckerImpl getInstance(
      final Injector injectionContext) {
    return (MainThreadCheckerImpl)
        BindingIds.ProviderLookup.lookup(
            ExecutorsModule.Ids.MAIN_THREAD_CHECKER_IMPL,
            injectionContext,
            null);
  }

  /**
   * Builds a new instance on every call; neither argument is used.
   */
  public static final MainThreadCheckerImpl getInstance(
      final Injector injectionContext, final Object ignored) {
    return new MainThreadCheckerImpl();
  }

  public MainThreadCheckerImpl() {
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public boolean isOnMainThread() {
    // Compares thread identity with the main looper's thread, so it can be called from any thread.
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
