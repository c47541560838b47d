/*
 * A preference row that runs the update consistency check on the injected executor when clicked,
 * so the click thread does not run it.
 */
package com.facebook.oxygen.appmanager.internal.updates;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateConsistencyChecker;

import java.util.concurrent.ExecutorService;

/** Checks every stored update against the installed packages, in the background, on click. */
public class ConsistencyCheckPreference extends Preference {
  private final Provider<UpdateConsistencyChecker> consistencyChecker;
  private final Provider<ExecutorService> executor;

  public ConsistencyCheckPreference(Context context) {
    super(context);
    consistencyChecker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, context);
    executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.EXECUTOR_SERVICE, context);
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    // The checker is resolved on the click thread; only the check itself runs on the executor.
    final UpdateConsistencyChecker checker = consistencyChecker.get();
    // Each click submits another run, even while an earlier run is still going.
    executor.get().execute(checker::checkAllConsistency);
  }
}
