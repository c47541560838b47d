/*
 * A preference row whose click starts PeriodicCleanupService with its periodic cleanup action.
 */
package com.facebook.oxygen.appmanager.internal.cleanup;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.facebook.oxygen.appmanager.cleanup.PeriodicCleanupService;

/** Runs the periodic cleanup now. */
public class CleanupPreference extends Preference {

  public CleanupPreference(Context context) {
    super(context);
    setTitle("Run Cleanup");
    setSummary("Run the periodic cleanup now.");
    // Nothing is stored for this row; it only acts on click.
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    getContext().startService(new Intent(getContext(), PeriodicCleanupService.class)
        .setAction("com.facebook.appmanager.cleanup.PERIODIC_CLEANUP"));
  }
}
