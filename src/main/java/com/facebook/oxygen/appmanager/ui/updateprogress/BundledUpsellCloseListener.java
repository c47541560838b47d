/*
 * Click handler for the close button of the bundled-app upsell on UpdateProgressFragment. It maps
 * the installer package to its companion package through ProgressStore.bundledTargets, deletes
 * that package's stored progress entry from SharedPreferences, hides the upsell view and logs a
 * decline event. It reads the fragment's package-private fields, so it has to stay in the same
 * package.
 */
package com.facebook.oxygen.appmanager.ui.updateprogress;

import android.view.View;

import com.facebook.oxygen.appmanager.analytics.CrossInstallEvents;
import com.facebook.oxygen.appmanager.ui.progress.ProgressStore;

class BundledUpsellCloseListener implements View.OnClickListener {
  final UpdateProgressFragment owner;

  BundledUpsellCloseListener(UpdateProgressFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    String packageName = ProgressStore.bundledTargets.get(owner.appDetails.getInstallerPackage());
    String progressKey = owner.progressKeys.get().getPreferenceKey(packageName);
    owner.sharedPreferences.get().edit().remove(progressKey).apply();
    owner.bundledUpsellView.setVisibility(View.GONE);
    owner.eventLogger.logFlowEvent(CrossInstallEvents.declinedEvent);
  }
}
