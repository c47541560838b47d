/*
 * Triggers a scheduling run on the injected SchedulerManager each time the preference is clicked.
 */
package com.facebook.oxygen.appmanager.devex.ui.scheduler;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;

/** A preference that forces a sync when clicked. */
public class ForceSyncPreference extends Preference {

  private Provider<SchedulerManager> syncScheduler;

  public ForceSyncPreference(Context context) {
    super(context);
    syncScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER, context);
    setTitle("Force Sync Now");
    setSummary("Forces sync of GK, QE, ManagedApps, Releases via alarm manager. " +
        "This will not affect the job scheduler updates.");
  }

  /**
   * super.onClick runs first so the base Preference click handling still happens, then
   * startScheduling is called on every click.
   */
  @Override
  protected void onClick() {
    super.onClick();
    syncScheduler.get().startScheduling();
  }
}
