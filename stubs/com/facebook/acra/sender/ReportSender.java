// Stand-in for the maker's crash reporting library (acra): sends a report.
package com.facebook.acra.sender;

import com.facebook.acra.CrashReportData;

/** Delivers a finished crash report. */
public interface ReportSender {

  void send(CrashReportData report) throws ReportSenderException;
}
