package com.facebook.oxygen.appmanager.crashmanager;

import android.view.View;

/**
 * Sends the error report of the {@link CrashReportManagerActivity} on click and finishes it with
 * success.
 */
class SendClickListener implements View.OnClickListener {

  final CrashReportManagerActivity activity;

  SendClickListener(CrashReportManagerActivity activity) {
    this.activity = activity;
  }

  /**
   * Sending may only start the session lookup, so the success screen can appear before the event
   * is submitted.
   */
  @Override
  public void onClick(View v) {
    activity.reportCrash(activity.report);
    activity.finishWithSuccess();
  }
}
