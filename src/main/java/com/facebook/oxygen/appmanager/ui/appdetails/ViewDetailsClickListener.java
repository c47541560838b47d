/*
 * Click handler that logs a view-details click on the host's flow logger, then opens a
 * ViewDetailsBottomSheet built from the host's app info and stub info.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.view.View;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;

class ViewDetailsClickListener implements View.OnClickListener {
  final AppDetailsFragment host;

  ViewDetailsClickListener(AppDetailsFragment host) {
    this.host = host;
  }

  @Override
  public void onClick(View v) {
    // track logs
    host.landingLogger.logFlowEvent(AppManagerEvents.UiEvents.viewDetailsOnClicked);

    final ViewDetailsBottomSheet bottomSheetDialogFragment =
        ViewDetailsBottomSheet.newInstance(
            host.appInfo.getVersionName(),
            host.appInfo.getSizeText(),
            host.appInfo.getInstallerPackage(),
            host.stubInfo);
    // Uses the host's parent fragment manager, so the sheet is managed by the same FragmentManager
    // that holds the host.
    bottomSheetDialogFragment.show(host.getParentFragmentManager(), bottomSheetDialogFragment.getTag());
  }
}
