/*
 * Click handler for the install button of the bundled-app upsell. It clears the companion
 * package's stored progress entry, starts its install through CrossInstaller, hides the upsell,
 * shows a confirmation toast and logs an accept event.
 */
package com.facebook.oxygen.appmanager.ui.updateprogress;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.facebook.oxygen.appmanager.analytics.CrossInstallEvents;
import com.facebook.oxygen.appmanager.ui.progress.ProgressStore;

class BundledUpsellInstallListener implements View.OnClickListener {
  final UpdateProgressFragment owner;

  BundledUpsellInstallListener(UpdateProgressFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    String packageName = ProgressStore.bundledTargets.get(owner.appDetails.getInstallerPackage());
    String progressKey = owner.progressKeys.get().getPreferenceKey(packageName);
    owner.sharedPreferences.get().edit().remove(progressKey).apply();
    // allowMetered comes from the fragment's "allow_metered" argument, so the companion install
    // gets the same metered-network setting as the main flow.
    owner.crossInstallProvider.get().install(owner.allowMetered, packageName);
    owner.bundledUpsellView.setVisibility(View.GONE);
    Toast toast = new Toast(owner.getContext());
    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 24);
    toast.setDuration(Toast.LENGTH_LONG);
    // toastLayout is the bundle_toast view inflated in onCreateView, and showBundledUpsell has
    // already set its text; the y offset of 24 pixels lifts the full-width toast off the bottom
    // edge.
    toast.setView(owner.toastLayout);
    toast.show();
    owner.eventLogger.logFlowEvent(CrossInstallEvents.acceptedEvent);
  }
}
