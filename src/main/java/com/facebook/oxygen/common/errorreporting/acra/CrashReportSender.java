/*
 * Forwards ACRA crash reports to a delegate sender that can be swapped, or stores them on disk
 * while the app is in hard restricted mode. In restricted mode without the soft-mode flag, send
 * marks the report and hands it to the RestrictedReportStore built in the constructor, which later
 * replays the stored files back through send. Otherwise, fields outside the allowed set are
 * stripped and the delegate is called with a thread traffic tag set. Host, certificate-skip and
 * proxy overrides are only logged, never applied.
 */
package com.facebook.oxygen.common.errorreporting.acra;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.facebook.acra.CrashReportData;
import com.facebook.acra.sender.FlexibleReportSender;
import com.facebook.acra.sender.ReportSender;
import com.facebook.acra.sender.ReportSenderException;
import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag.SoftRestrictedModeChecker;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;

import java.net.Proxy;
import java.util.HashSet;
import java.util.Set;

/**
 * ACRA flexible report sender which drops fields that are not allowed and stores
 * reports for later instead of sending them in restricted mode.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CrashReportSender implements FlexibleReportSender {

  /**
   * Traffic stats tag put on the sending thread for the length of each delegate send.
   */
  private static final int RESTRICTED_MODE_REPORT_TAG = 0xCCCC;

  private final Context context;
  private final RestrictedReportStore reportStore;
  /**
   * Volatile so that a delegate swapped by setReportSender on one thread is seen by send on
   * another.
   */
  private volatile ReportSender reportSender;

  public CrashReportSender(Context context, ReportSender reportSender) {
    this.context = context;
    // The store keeps a reference to this sender so stored reports can be replayed through send,
    // which runs the restricted check and sanitization again.
    this.reportStore = new RestrictedReportStore(context, this);
    this.reportSender = reportSender;
  }

  public RestrictedReportStore getReportStore() {
    return reportStore;
  }

  public void setReportSender(ReportSender reportSender) {
    this.reportSender = reportSender;
  }

  @Override
  public void send(CrashReportData report) throws ReportSenderException {
    if (RestrictedModeState.isRestricted(context)
        && !SoftRestrictedModeChecker.isEnabled(context)) {
      RestrictedModeState.logRestricted(context, "acra", "crash report");

      // Set flag indicating we're (still) in restricted mode and store the report for later.
      report.put(OxpAcraConfig.CustomFields.ACRA_RESTRICTED_MODE.getFieldName(), Boolean.toString(true));
      reportStore.storeReport(report);
      return;
    }

    // Only reached outside hard restricted mode; stored reports are saved unsanitized and are
    // sanitized here when they are replayed.
    sanitizeReport(report);

    try {
      TrafficStats.setThreadStatsTag(RESTRICTED_MODE_REPORT_TAG);
      reportSender.send(report);
    } finally {
      // Cleared in finally so the tag does not stay on the thread after the send, including when
      // the delegate throws.
      TrafficStats.clearThreadStatsTag();
    }
  }

  /**
   * Strips any fields that are not in the allowed set from the crash report and annotates
   * the report with the information about which fields were dropped.
   */
  private void sanitizeReport(CrashReportData report) {
    Set<String> droppedKeys = new HashSet<>();
    StringBuilder droppedKeyListSb = new StringBuilder();
    for (String key : report.keySet()) {
      if (!OxpAcraConfig.ALLOWED_FIELDS.contains(key)) {
        if (DebugFlags.isDebugBuild()) {
          DebugLogger.debug(
              "CrashReportSender", "Dropping field from crash report: \"%s\" = \"%s\".", key, report.get(key));
        }
        droppedKeys.add(key);
        droppedKeyListSb.append(key).append(",");
      }
    }

    // Keys are removed after the scan so the key set is not changed while it is being iterated.
    // Example: dropped keys a and b give a DROPPED_FIELDS value of "a,b," with a trailing comma;
    // when nothing is dropped, that field is not added.
    if (!droppedKeys.isEmpty()) {
      for (String key : droppedKeys) {
        report.remove(key);
      }
      report.put(OxpAcraConfig.CustomFields.DROPPED_FIELDS.getFieldName(), droppedKeyListSb.toString());
    }
  }

  @Override
  public boolean setHost(String host) {
    if (!TextUtils.isEmpty(host)) {
      DebugLogger.debug("CrashReportSender", "Ignoring custom host for crash reports: %s!", host);
    }
    // Always false, whatever host is passed.
    return false;
  }

  @Override
  public void setSkipSslCertsChecks(boolean skipSslCertsChecks) {
    if (skipSslCertsChecks) {
      DebugLogger.warn("CrashReportSender", "Ignoring request to skip certificate checks for crash reports!");
    }
  }

  @Override
  public void setProxy(Proxy proxy) {
    if (proxy != null) {
      DebugLogger.warn("CrashReportSender", "Ignoring proxy configuration for crash reports!");
    }
  }

  @Override
  public boolean supportsMultipart() {
    return false;
  }
}
