/*
 * Handles a system application error report. onCreate finishes at once if the installer check
 * fails; otherwise it reads the ApplicationErrorReport from the intent, validates it and shows a
 * dialog whose send button calls reportCrash. reportCrash builds a crash, ANR or battery analytics
 * event and adds package, process, user-text and version fields. It then either logs the event at
 * once, when the kill switch is on, or fetches session data on a background executor and lets
 * SessionDataCallback log it. Each failure path logs a warning and opens ActionCompletedActivity
 * with result 2, and success uses result 1.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataStorage;
import com.facebook.oxygen.appmanager.installer.InstallerSignatureVerifier;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Dialog that lets the user send an application error report.
 */
public class CrashReportManagerActivity extends Activity {

  /**
   * Package-visible so SendClickListener can pass it to reportCrash; it is null when the intent
   * carries no report.
   */
  ApplicationErrorReport report;

  private final Provider<AnalyticsLogger> analytics =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this);

  private final Provider<ActivityNavigator> navigator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR_ID, this);

  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Provider<PackageEnumerator> packageEnumerator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);

  private final Provider<InstallerSignatureVerifier> installerChecker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_SIGNATURE_VERIFIER_ID, this);

  /**
   * errorReporter and crashReporter are package-visible so SessionDataCallback and
   * SessionDataCallable can reach them through the activity.
   */
  final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);

  final Provider<AddedDataStorage> crashReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.addedDataStorage, this);

  private final Provider<FeatureFlags> gatekeepers =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this);

  /**
   * Runs SessionDataCallable off the main thread.
   */
  private final Provider<ListeningExecutorService> executor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // When verification fails, the activity closes without starting the result screen.
    if (!installerChecker.get().verify()) {
      finish();
      return;
    }
    report = (ApplicationErrorReport) getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT);
    validateReport();
    setContentView(R.layout.crash_report_layout);
    bindTitle();
    bindSendButton();
  }

  private void bindTitle() {
    ((TextView) findViewById(R.id.title)).setText(R.string.appmanager_crashreport_title);
  }

  private void bindSendButton() {
    ((Button) findViewById(R.id.send_button)).setOnClickListener(new SendClickListener(this));
  }

  /**
   * Each failure calls reportFailure, which starts the result screen with code 2 and finishes. A
   * null report returns early so the field reads below cannot throw.
   */
  private void validateReport() {
    if (report == null) {
      reportFailure(/* message */ "Report is null");
      return;
    }

    int reportType = report.type;
    if (reportType != ApplicationErrorReport.TYPE_CRASH
        && reportType != ApplicationErrorReport.TYPE_ANR
        && reportType != ApplicationErrorReport.TYPE_BATTERY) {
      reportFailure("Report type is not supported");
    }

    // Each check covers the info object that the matching event builder dereferences; for example,
    // a TYPE_ANR report with null anrInfo would otherwise fail inside anrEvent.
    if (reportType == ApplicationErrorReport.TYPE_CRASH && report.crashInfo == null) {
      reportFailure("Crash info is null");
    } else if (reportType == ApplicationErrorReport.TYPE_ANR && report.anrInfo == null) {
      reportFailure("Anr info is null");
    } else if (reportType == ApplicationErrorReport.TYPE_BATTERY && report.batteryInfo == null) {
      reportFailure("Battery info is null");
    }
  }

  /**
   * Returns null in two cases, each after reportFailure has run: a null hash, meaning the package
   * is not installed, or an empty hash. reportCrash stops when it gets null.
   */
  String getSignatureHash(String packageName) {
    String signatureHash =
        packageEnumerator.get().getSignatureHash(packageName);
    if (signatureHash == null) { // package is not installed
      reportFailure(packageName + " is not present on device");
      return null;
    }
    if (StringUtils.isEmpty(signatureHash)) {
      reportFailure("Failed to get signature hash for " + packageName);
      return null;
    }

    return signatureHash;
  }

  final void finishWithSuccess() {
    finishWithResult(1);
  }

  private void reportFailure(String message) {
    errorReporter.get().logWarning(
        "CrashReportManagerActivity", message);
    finishWithResult(2);
  }

  /**
   * Starts ActionCompletedActivity through the navigator, with the code under the key that
   * activity reads, and then finishes this activity.
   */
  public void finishWithResult(int code) {
    final Intent intent = new Intent(this, ActionCompletedActivity.class);
    intent.putExtra("com.facebook.appmanager.result_code", code);
    navigator.get().startActivity(this, intent);
    finish();
  }

  /**
   * Returns null for any other type, and reportCrash turns that into a warning.
   */
  private EventBuilder createLogEvent(ApplicationErrorReport report) {
    switch (report.type) {
      case ApplicationErrorReport.TYPE_CRASH:
        return crashEvent(report);
      case ApplicationErrorReport.TYPE_ANR:
        return anrEvent(report);
      case ApplicationErrorReport.TYPE_BATTERY:
        return batteryEvent(report);
    }
    return null;
  }

  void reportCrash(final ApplicationErrorReport report) {
    final EventBuilder log = createLogEvent(report);
    if (log == null) {
      errorReporter.get().logWarning(
          "CrashReportManagerActivity",
          "Unknown crash report type: " + report.type + " for package: " + report.packageName);
      return;
    }

    // An unsampled event is dropped before any parameter work or package lookup.
    if (!log.isSampled()) {
      return;
    }

    log.addParam("erring_package_name", report.packageName);
    log.addParam("installer_package_name", report.installerPackageName);
    log.addParam("process_name", report.processName);
    log.addParam("is_system_app", report.systemApp);
    log.addParam("user_error_message", getUserDescription());

    // -1 remains when the package lookup throws, so the event still carries a version value.
    int versionCode = -1;
    try {
      versionCode = packageManager.get().getPackageInfo(report.packageName,
          PackageManager.GET_ACTIVITIES).versionCode;
    } catch (PackageManager.NameNotFoundException ignored) {
      // the package is expected to be installed when the user pressed "Report"
      errorReporter.get().logWarning(
          "CrashReportManagerActivity",
          "Package is not installed: " + report.packageName);
    }
    log.addParam("erring_app_version", versionCode);

    // With the kill switch on, the event is logged now and never gets asl_session_id.
    if (gatekeepers.get().isEnabled("appmanager_crash_report_added_data_killswitch")) {
      log.log();
      return;
    }

    // A null signature means reportFailure has already run.
    final String signature = getSignatureHash(report.packageName);
    if (signature == null) {
      return;
    }

    // The callable runs on the background executor. Because of directExecutor, the callback runs
    // on whichever thread completes the future, and it logs the event on both success and failure.
    Futures.addCallback(executor.get().submit(
        new SessionDataCallable(this, report, signature)),
        new SessionDataCallback(this, report, log),
        MoreExecutors.directExecutor());
  }

  /**
   * Parameters are added only when the event is sampled; reportCrash checks isSampled again and
   * returns early for unsampled builders.
   */
  private EventBuilder crashEvent(ApplicationErrorReport report) {

    final EventBuilder log = analytics.get().log(CrashReportAnalyticsEvents.crashEvent);
    if (log.isSampled()) {
      final ApplicationErrorReport.CrashInfo crashInfo = report.crashInfo;

      log.addParam("exception_class_name", crashInfo.exceptionClassName);
      log.addParam("exception_message", crashInfo.exceptionMessage);
      log.addParam("throw_file_name", crashInfo.throwFileName);
      log.addParam("throw_class_name", crashInfo.throwClassName);
      log.addParam("throw_method_name", crashInfo.throwMethodName);
      log.addParam("throw_line_number", crashInfo.throwLineNumber);

      log.addParam("stack_trace", crashInfo.stackTrace);
    }
    return log;
  }

  private EventBuilder anrEvent(ApplicationErrorReport report) {

    final EventBuilder log = analytics.get().log(CrashReportAnalyticsEvents.anrEvent);
    if (log.isSampled()) {
      final ApplicationErrorReport.AnrInfo anrInfo = report.anrInfo;

      log.addParam("activity_name", anrInfo.activity);
      log.addParam("cause", anrInfo.cause);

      log.addParam("extra_info", anrInfo.info);
    }
    return log;
  }

  private EventBuilder batteryEvent(ApplicationErrorReport report) {

    final EventBuilder log = analytics.get().log(CrashReportAnalyticsEvents.batteryEvent);
    if (log.isSampled()) {
      final ApplicationErrorReport.BatteryInfo batteryInfo = report.batteryInfo;

      log.addParam("usage_percent", batteryInfo.usagePercent);
      // Integer division turns microseconds into milliseconds and truncates, so 2,500,999 becomes
      // 2,500.
      log.addParam("duration_in_ms", batteryInfo.durationMicros / 1000);

      log.addParam("usage_details", batteryInfo.usageDetails);
      log.addParam("checkin_details", batteryInfo.checkinDetails);
    }
    return log;
  }

  /**
   * Reads the dialog's text box at send time, and an empty box falls back to a fixed placeholder
   * so the parameter still carries a message.
   */
  String getUserDescription() {
    final EditText editText = (EditText) findViewById(R.id.report);
    final String userEditText = editText.getText().toString();
    return StringUtils.isEmpty(userEditText) ?
                    "User chose not to submit error description"
                    : userEditText;
  }
}
