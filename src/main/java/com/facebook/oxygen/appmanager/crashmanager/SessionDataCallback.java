/*
 * Completes the crash event started in CrashReportManagerActivity.reportCrash once the session
 * lookup finishes. On success it adds the session id when an entry was found, and on failure it
 * logs a warning first. In both cases the event is logged, so a failed lookup does not drop the
 * report.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.app.ApplicationErrorReport;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedData;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Adds the session data from {@link SessionDataCallable}, if any, and logs the crash event.
 */
class SessionDataCallback implements FutureCallback<AddedData> {

  final CrashReportManagerActivity activity;
  final ApplicationErrorReport report;

  final EventBuilder log;

  SessionDataCallback(
      CrashReportManagerActivity activity,
      ApplicationErrorReport report,
      EventBuilder log) {
    this.activity = activity;
    this.report = report;
    this.log = log;
  }

  @Override
  public void onFailure(Throwable t) {
    activity.errorReporter.get().logWarning(
        "CrashReportManagerActivity",
        "Failed to get asl session data for package: " + report.packageName);
    log.log();
  }

  @Override
  public void onSuccess(AddedData sessionInfo) {
    // A null result means no entry matched, and the event is logged without asl_session_id.
    if (sessionInfo != null) {
      log.addParam("asl_session_id", sessionInfo.aslSessionId);
    }
    log.log();
  }
}
