package com.facebook.oxygen.appmanager.ui.dialog;

import android.view.View;

import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.ActionListener;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;

/**
 * A click listener that turns the action off, logs the event for the stub and
 * then dismisses the fragment.
 */
//package private
class AcceptPermissionsListener implements View.OnClickListener {
  /**
   * Reference to the fragment to which this listener is bound.
   */
  /*package private*/ final ActionDialogFragment mFragment;

  /**
   * The listener that is told that the action was turned off.
   */
  /*package private*/ final ActionListener mActionCallback;

  /**
   * The download dialog whose data is logged with the event.
   */
  /*package private*/ final InstallDownloadDialog mDownloadDialog;

  /**
   * Stub information, needed for logging the event.
   */
  /*package private*/ final FlowParams mStubInfo;

  /**
   * Main constructor that stores local references to provided parameters and
   * allows this class to use them upon click events.
   *
   * @param dialogFragment The fragment to which this listener belongs.
   * @param actionListener The listener that is told that the action was
   *     turned off.
   * @param downloadDialog The download dialog whose data is logged with the
   *     event.
   * @param stubInfo Stub information, needed for logging the event.
   */
  /*package private*/ AcceptPermissionsListener(
      ActionDialogFragment dialogFragment,
      ActionListener actionListener,
      InstallDownloadDialog downloadDialog,
      FlowParams stubInfo) {
    // onClick uses all four references without null checks, so a null passed here fails only when
    // the button is clicked.
    mFragment = dialogFragment;
    mActionCallback = actionListener;
    mDownloadDialog = downloadDialog;
    mStubInfo = stubInfo;
  }

  /**
   * The toggle is reported off first, then the event is logged. mFragment.a() is called last,
   * after both.
   */
  @Override
  public void onClick(View v) {
    // Every click calls mDownloadDialog.initViews(), and its result is what goes into the log as
    // the install-later event.
    mActionCallback.onActionToggled(false);
    mFragment.logClick(
        AppManagerEvents.UiEvents.onCellularDownloadDialogInstallLater,
        mDownloadDialog.isChecked(), mStubInfo);
    mFragment.dismiss();
  }
}
