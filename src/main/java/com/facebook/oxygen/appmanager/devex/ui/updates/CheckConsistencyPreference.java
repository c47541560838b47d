/*
 * On tap, shows a pending summary, runs checkAllConsistency on the background executor, and then
 * posts the done summary through the UI executor. All three dependencies are resolved from the
 * context's injector, and the row stores no value.
 */
package com.facebook.oxygen.appmanager.devex.ui.updates;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateConsistencyChecker;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs the update consistency check for all current updates on tap, off the main thread, and says
 * when it is done.
 */
public class CheckConsistencyPreference extends Preference {
  private final Provider<UpdateConsistencyChecker> consistencyChecker;
  private final Provider<ExecutorService> executor;
  private final Provider<Executor> uiExecutor;

  public CheckConsistencyPreference(Context context) {
    super(context);
    consistencyChecker = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, context);
    executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, context);
    uiExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, context);
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    setSummary("Checking consistency...");
    // If the check throws, the second task is never posted, so the pending text stays in the
    // summary.
    executor.get().execute(new Runnable() {
      @Override
      public void run() {
        consistencyChecker.get().checkAllConsistency();
        // The done summary is set through the UI executor, not from the background thread that ran
        // the check.
        uiExecutor.get().execute(new Runnable() {
          @Override
          public void run() {
            setSummary("Consistency checked for all current updates.");
          }
        });
      }
    });
  }
}
