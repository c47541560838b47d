/*
 * Shows an application error report handed over in the intent's EXTRA_BUG_REPORT extra and logs it
 * to analytics. onCreate reads the report, injects its dependencies and validates it, then shows
 * the layout with its send button. logReport chooses a builder by report type, adds fields common
 * to all reports, and logs the event if it is sampled. Each outcome goes through
 * finishWithMessage, which starts ActionCompletedActivity with the message and a result code and
 * then finishes this activity.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.LayoutIds;
import com.facebook.ViewIds;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.analytics.AnalyticsLoggerProvider;
import com.facebook.oxygen.appmanager.common.components.activity.ActivityLauncher;
import com.facebook.oxygen.appmanager.common.system.SystemServicesModule;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.oxygen.appmanager.events.AnalyticsEvents;

import javax.inject.Inject;

/**
 * Activity for sending application crash/error reports
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CrashManagerActivity extends Activity {

  /**
   * Also serves as the success marker: finishWithMessage compares the message with this constant
   * to choose result code 1.
   */
  private static final String REPORT_LOGGED_MESSAGE = "Error report was successfully logged";

  /**
   * Package manager used to look up the version of the erring application.
   */
  @Inject
  PackageManager packageManager;

  /**
   * {@link AnalyticsLoggerProvider} to log the reported error.
   */
  @Inject
  AnalyticsLoggerProvider analytics;

  /**
   * {@link ActivityLauncher} for starting an activity.
   */
  @Inject
  ActivityLauncher activityLauncher;

  /**
   * The Application error report, encoding the exception or battery/anr report.
   */
  private ApplicationErrorReport errorReport;

  /**
   * Replaces all three injected fields; injectMembers calls it with instances from the injector.
   */
  void setDependencies(
    AnalyticsLoggerProvider analyticsLoggerProvider,
    ActivityLauncher launcher,
    PackageManager manager) {
    analytics = analyticsLoggerProvider;
    activityLauncher = launcher;
    packageManager = manager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read before validation; the result is null when the intent has no EXTRA_BUG_REPORT
    // parcelable.
    errorReport = getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT);

    // Must run before validateReport, since a failed check calls finishWithMessage, which uses
    // activityLauncher.
    inject(CrashManagerActivity.class, this);

    validateReport();

    setContentView(LayoutIds.crash_report_layout);

    Button buttonOK = (Button) findViewById(ViewIds.send);
    buttonOK.setOnClickListener(
      new SendReportClickListener(this));
  }

  /**
   * Validate the received error report.
   */
  private void validateReport() {
    // A null report ends validation at once, because reading type below would dereference it.
    if (null == errorReport) {
      showReportFailed();
      return;
    }

    int reportType = errorReport.type;
    if (reportType != ApplicationErrorReport.TYPE_CRASH
        && reportType != ApplicationErrorReport.TYPE_ANR
        && reportType != ApplicationErrorReport.TYPE_BATTERY) {
      showReportFailed();
    }

    // Each accepted type needs its matching info object; for example, TYPE_ANR with a null anrInfo
    // counts as a failure.
    if (reportType == ApplicationErrorReport.TYPE_CRASH) {
      if (null == errorReport.crashInfo) {
        showReportFailed();
      }
    } else if (reportType == ApplicationErrorReport.TYPE_ANR) {
      if (null == errorReport.anrInfo) {
        showReportFailed();
      }
    } else if (reportType == ApplicationErrorReport.TYPE_BATTERY) {
      if (null == errorReport.batteryInfo) {
        showReportFailed();
      }
    }
  }

  /**
   * Display the success message for report logged to the analytics framework.
   */
  final void showReportLogged() {
    // Passing the constant itself makes finishWithMessage send result code 1.
    finishWithMessage(REPORT_LOGGED_MESSAGE);
  }

  /**
   * Display the failure message when the report can't be validated or logged.
   */
  private void showReportFailed() {
    // This text differs from REPORT_LOGGED_MESSAGE, so it leads to result code 2.
    finishWithMessage("An error occurred while generating the report");
  }

  /**
   * Perform all the common action when displaying message and exiting.
   */
  public void finishWithMessage(String message) {
    // ActionCompletedActivity shows the result by its code (1 sent, 2 not sent), and this activity
    // always finishes afterwards.
    Intent intent = new Intent(this, ActionCompletedActivity.class);
    intent.putExtra("com.facebook.appmanager.exit_message", message);
    // Equality with the constant decides the code: REPORT_LOGGED_MESSAGE gives 1, and any other
    // message, such as the failure text, gives 2.
    intent.putExtra(
        "com.facebook.appmanager.result_code", REPORT_LOGGED_MESSAGE.equals(message) ? 1 : 2);
    activityLauncher.startActivity(this, intent);
    finish();
  }

  /**
   * Log the specified error report to the analytics framework.
   */
  final void logReport() {
    EventBuilder event;
    // TYPE_NONE and unknown types build no event; they report failure and return before anything
    // is logged.
    switch (errorReport.type) {
      case ApplicationErrorReport.TYPE_CRASH:
        event = buildCrashInfoEvent();
        break;
      case ApplicationErrorReport.TYPE_ANR:
        event = buildAnrEvent();
        break;
      case ApplicationErrorReport.TYPE_BATTERY:
        event = buildBatteryEvent();
        break;
      case ApplicationErrorReport.TYPE_NONE:
      default:
        showReportFailed();
        return;
    }
    // The common fields are added only to a sampled event, so an unsampled event is neither filled
    // nor logged.
    if (event.isSampled()) {
      event.addParam("erring_package_name", errorReport.packageName);
      event.addParam("installer_package_name", errorReport.installerPackageName);
      event.addParam("process_name", errorReport.processName);
      event.addParam("is_system_app", errorReport.systemApp);
      event.addParam("user_error_message", getUserErrorMessage());
      // Stays -1 when the erring package cannot be found, and that value is still logged.
      int versionCode = -1;
      try {
        versionCode = packageManager.getPackageInfo(errorReport.packageName, 1).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        showReportFailed();
      }
      event.addParam("erring_app_version", versionCode);
      event.log();
    }
  }

  private EventBuilder buildCrashInfoEvent() {
    // Type-specific fields are filled only when sampled, and the same event is returned so that
    // logReport can add the common fields before logging it.
    EventBuilder event = analytics.createEvent(AnalyticsEvents.CRASH_REPORT);
    if (event.isSampled()) {
      ApplicationErrorReport.CrashInfo crashInfo = errorReport.crashInfo;
      event.addParam("exception_class_name", crashInfo.exceptionClassName);
      event.addParam("exception_message", crashInfo.exceptionMessage);
      event.addParam("throw_file_name", crashInfo.throwFileName);
      event.addParam("throw_class_name", crashInfo.throwClassName);
      event.addParam("throw_method_name", crashInfo.throwMethodName);
      event.addParam("throw_line_number", crashInfo.throwLineNumber);
      event.addParam("stack_trace", crashInfo.stackTrace);
    }
    return event;
  }

  private EventBuilder buildAnrEvent() {
    EventBuilder event = analytics.createEvent(AnalyticsEvents.ANR_REPORT);
    if (event.isSampled()) {
      ApplicationErrorReport.AnrInfo anrInfo = errorReport.anrInfo;
      event.addParam("activity_name", anrInfo.activity);
      event.addParam("cause", anrInfo.cause);
      event.addParam("extra_info", anrInfo.info);
    }
    return event;
  }

  private EventBuilder buildBatteryEvent() {
    EventBuilder event = analytics.createEvent(AnalyticsEvents.BATTERY_REPORT);
    if (event.isSampled()) {
      ApplicationErrorReport.BatteryInfo batteryInfo = errorReport.batteryInfo;
      event.addParam("usage_percent", batteryInfo.usagePercent);
      // Integer division turns microseconds into milliseconds: 2,500,123 µs gives 2500 ms, and the
      // remainder is dropped.
      event.addParam("duration_in_ms", batteryInfo.durationMicros / 1000);
      event.addParam("usage_details", batteryInfo.usageDetails);
      event.addParam("checkin_details", batteryInfo.checkinDetails);
    }
    return event;
  }

  private String getUserErrorMessage() {
    // Reads the free text from the ViewIds.report field of the current layout; an empty entry is
    // replaced by the fixed placeholder below.
    EditText reportUserText = (EditText)findViewById(ViewIds.report);
    String userErrorMessage = reportUserText.getText().toString();
    if (StringUtils.isEmpty((CharSequence)userErrorMessage)) {
      userErrorMessage = "User chose not to submit error description";
    }
    return userErrorMessage;
  }

  /**
   * The activity itself serves as both the injection target and the context used to find the
   * injector.
   */
  private static <T extends Context> void inject(Class<T> clazz, T instance) {
    injectMembers(clazz, instance, instance);
  }

  private static void injectMembers(Class clazz, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    CrashManagerActivity targetInstance = (CrashManagerActivity) instance;
    targetInstance.setDependencies(
      AnalyticsLoggerProvider.getInstance(injector),
      ActivityLauncher.getInstance(injector),
      SystemServicesModule.providePackageManager(injector));
  }
}
