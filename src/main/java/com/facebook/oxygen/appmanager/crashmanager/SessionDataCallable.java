/*
 * Looks up added session data for the erring package, signature hash and process name through the
 * activity's AddedDataStorage provider. CrashReportManagerActivity submits it to a background
 * executor, and SessionDataCallback receives the result; call simply delegates to
 * fetchSessionData.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.app.ApplicationErrorReport;

import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedData;

import java.util.concurrent.Callable;

/**
 * Fetches additional data, which is used to identify asl session that crashed.
 */
class SessionDataCallable implements Callable<AddedData> {

  final CrashReportManagerActivity activity;
  final ApplicationErrorReport report;
  final String signature;

  SessionDataCallable(
      CrashReportManagerActivity activity,
      ApplicationErrorReport report,
      String signature) {
    this.activity = activity;
    this.report = report;
    this.signature = signature;
  }

  @Override
  public AddedData call() {
    return fetchSessionData();
  }

  /**
   * Runs on the executor thread and reads only the stored report fields and signature, not any
   * views.
   */
  public AddedData fetchSessionData() {
    return activity.crashReporter.get().findEntry(
        report.packageName, signature, report.processName);
  }
}
