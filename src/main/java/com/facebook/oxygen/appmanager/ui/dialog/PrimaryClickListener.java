/*
 * Click handler for ActionDialogFragment's primary button. It tells the host ActionListener that
 * the action is switched on, logs the agreed event through the owning fragment along with the
 * dialog's checkbox state, and then dismisses the fragment. Because of this order, the listener is
 * notified and the event logged before the dialog closes.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.ActionListener;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;

class PrimaryClickListener implements View.OnClickListener {

  final ActionDialogFragment owner;
  final ActionListener listener;
  final InstallDownloadDialog dialog;
  final FlowParams stubInfo;

  PrimaryClickListener(
      ActionDialogFragment owner,
      ActionListener listener,
      InstallDownloadDialog dialog,
      FlowParams stubInfo) {
    this.owner = owner;
    this.listener = listener;
    this.dialog = dialog;
    this.stubInfo = stubInfo;
  }

  @Override
  public void onClick(View v) {
    listener.onActionToggled(true);
    owner.logClick(UiEvents.onCellularDownloadDialogUserAgreed, dialog.isChecked(), stubInfo);
    owner.dismiss();
  }
}
