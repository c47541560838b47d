/*
 * Keeps crash reports as files in a private app directory while restricted mode blocks sending,
 * and replays them once it is lifted. storeReport writes each report to its own uniquely named
 * temp file unless 100 files are already present. sendStoredReports reloads files one by one and
 * pushes each through the owning CrashReportSender, with a per-call limit that depends on the
 * connection type. It stops at the first failure and leaves the remaining files for a later call.
 */
package com.facebook.oxygen.common.errorreporting.acra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.acra.CrashReportData;
import com.facebook.acra.sender.ReportSenderException;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores crash reports while restricted mode is enabled and
 * sends the stored reports once it is no longer enabled.
 */
public class RestrictedReportStore {

  /**
   * Maximum number of crash reports that can be accumulated
   * before reports start being dropped.
   */
  private static final int MAX_REPORTS_IN_RESTRICTED_MODE = 100;
  private static final String REPORT_FILE_PREFIX = "restricted-report";
  private static final String REPORT_FILE_TYPE = ".txt";
  private static final String REPORT_DIR_NAME = "acra-restricted-reports";
  private final Context context;
  private final ConnectivityManager connectivityManager;
  private final CrashReportSender crashReportSender;

  public RestrictedReportStore(Context context, CrashReportSender crashReportSender) {
    this.context = context;
    this.connectivityManager = (ConnectivityManager)
        this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.crashReportSender = crashReportSender;
  }

  private File getReportDir() {
    return this.context.getDir(REPORT_DIR_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Counts every entry in the directory, not just report files; a null listing counts as zero.
   */
  private int countStoredReports() {
    String[] reports = getReportDir().list();
    return reports == null ? 0 : reports.length;
  }

  /**
   * Any failure, including an IOException from writing, is logged and swallowed so it does not
   * reach the sender.
   */
  public void storeReport(CrashReportData report) {
    try {
      writeReport(report);
    } catch (Throwable t) {
      DebugLogger.error("RestrictedCrashReports", t, "Failed to store crash report for later use.");
    }
  }

  private void writeReport(CrashReportData report) throws IOException {
    // Once 100 files are present, the new report is discarded rather than replacing an older one.
    if (countStoredReports() >= MAX_REPORTS_IN_RESTRICTED_MODE) {
      DebugLogger.info("RestrictedCrashReports", "Too many crash reports in restricted mode. Dropping this one...");
      return;
    }

    DebugLogger.info("RestrictedCrashReports", "Storing crash report to be sent later.");

    // createTempFile picks a new unique name from the prefix and suffix, so stored reports do not
    // overwrite each other.
    File reportFile = File.createTempFile(REPORT_FILE_PREFIX, REPORT_FILE_TYPE, getReportDir());
    FileOutputStream fos = new FileOutputStream(reportFile);
    try {
      report.store(fos, null);
    } finally {
      // Closed in finally so the stream is released even when store throws; that IOException then
      // reaches storeReport.
      fos.close();
    }
  }

  public void sendStoredReports() {
    // Unlike send, this check ignores the soft restricted-mode flag.
    if (RestrictedModeState.isRestricted(context)) {
      RestrictedModeState.logRestricted(context, "acra", "restricted reports");
      return;
    }

    File[] reports = getReportDir().listFiles();
    if (reports == null || reports.length == 0) {
      return;
    }

    int sentReports = 0;
    for (File report : reports) {
      // Connectivity is checked again before each file, so losing the network partway through
      // stops the replay.
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null || !networkInfo.isConnected()) {
        DebugLogger.info("RestrictedCrashReports", "No connectivity. Stopping.");
        break;
      }

      // Send at most 3 reports over Wi-Fi and 1 report over other networks.
      boolean mayBurnData = networkInfo.getType() == ConnectivityManager.TYPE_WIFI
          ? (sentReports < 3)
          : (sentReports < 1);
      // Example: on Wi-Fi with five stored files, three are sent, and the fourth pass sees
      // sentReports at 3 and stops; on other networks only one file is sent per call.
      if (!mayBurnData) {
        DebugLogger.info("RestrictedCrashReports", "Reached limit. Stopping at %d out of %d", sentReports, reports.length);
        break;
      }

      // The first counter is zero-based, so the first report logs as 0 out of N.
      DebugLogger.info("RestrictedCrashReports", "Sending report %d out of %d", sentReports, reports.length);
      try {
        sendReportFile(report);
        sentReports += 1;
      } catch (Throwable t) {
        DebugLogger.error("RestrictedCrashReports", t, "Failed to send report from file %s. Stopping.", report.getName());
        // A file that fails to send stays on disk, because deletion happens only after send
        // returns, and it is retried on a later call.
        break;
      }
    }
  }

  private void sendReportFile(File report) throws ReportSenderException, IOException {
    CrashReportData reportData = new CrashReportData();
    FileInputStream fis = new FileInputStream(report);
    try {
      // load reads back the format that store wrote in writeReport.
      reportData.load(fis);
    } finally {
      fis.close();
    }

    crashReportSender.send(reportData);
    report.delete();
  }
}
