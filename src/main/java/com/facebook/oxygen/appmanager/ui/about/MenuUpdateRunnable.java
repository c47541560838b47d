/*
 * Background task that checks whether the app store has any managed apps and, if none, removes the
 * disable-updates item from the about menu.
 */
package com.facebook.oxygen.appmanager.ui.about;

import android.view.Menu;

import com.facebook.ResourceIds;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;

class MenuUpdateRunnable implements Runnable {
  final AboutActivity activity;
  final Menu menu;

  MenuUpdateRunnable(AboutActivity activity, Menu menu) {
    this.activity = activity;
    this.menu = menu;
  }

  @Override
  public void run() {
    if (((FirstPartyAppStore) this.activity.firstPartyApps.get()).getManagedApps().isEmpty()) {
      // The menu change is posted back to the UI thread because this method runs on an executor
      // thread.
      activity.runOnUiThread(() -> menu.removeItem(ResourceIds.IdRes.action_disable_updates));
    }
  }
}
