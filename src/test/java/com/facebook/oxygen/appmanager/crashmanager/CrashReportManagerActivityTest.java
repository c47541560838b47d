/*
 * Robolectric tests of the activity opened with ACTION_APP_ERROR and an ApplicationErrorReport
 * extra. setUp installs fake packages for the platform and for the crashing app, each with its own
 * signature. Each test then installs the installer package with a signature that either matches
 * the platform's or differs from it. The result is read from the next activity the screen starts,
 * ActionCompletedActivity, through its result code extra: 1 for sent, 2 for not sent. When the
 * installer's signature differs from the platform's, the screen finishes without starting
 * anything.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The screen the system's "Report" button opens with a crash report, and what sending shows. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportManagerActivityTest {
  /**
   * This key is shared by the "android" package and, in three of the four tests, by the installer,
   * so their signatures match.
   */
  private static final Signature PLATFORM = new Signature("0a0b0c");
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    install("android", PLATFORM);
    install("com.example.app", new Signature("0d0e0f"));
  }

  @Test
  public void aCrashReportIsShownAndSendingItShowsItWasSent() {
    installInstaller(PLATFORM);
    CrashReportManagerActivity activity = open(crash(new ApplicationErrorReport.CrashInfo(
        new IllegalStateException("boom"))));
    assertEquals("Report a problem", ((TextView) activity.findViewById(R.id.title)).getText().toString());

    activity.findViewById(R.id.send_button).performClick();

    // After the send click, the first started activity must be the result screen with code 1.
    assertEquals(1, resultCode(activity));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aCrashReportWithoutItsCrashInfoIsNotSent() {
    installInstaller(PLATFORM);
    // A report whose crashInfo is null leads to the not-sent result with no click at all.
    assertEquals(2, resultCode(open(crash(null))));
  }

  @Test
  public void sendingAReportForAnAppNoLongerInstalledShowsOneFailure() {
    installInstaller(PLATFORM);
    ApplicationErrorReport report = crash(new ApplicationErrorReport.CrashInfo(
        new IllegalStateException("boom")));
    // Points the report at a package that setUp never installed.
    report.packageName = "com.example.gone";
    CrashReportManagerActivity activity = open(report);

    activity.findViewById(R.id.send_button).performClick();

    // Drains every started activity, because more than one may have been started. Exactly one of
    // them may carry code 2.
    int failures = 0;
    for (Intent result; (result = shadowOf(activity).getNextStartedActivity()) != null; ) {
      if (result.getIntExtra("com.facebook.appmanager.result_code", 0) == 2) {
        failures++;
      }
    }
    assertEquals(1, failures);
  }

  @Test
  public void withAnInstallerNotSignedByThePlatformTheScreenCloses() {
    installInstaller(new Signature("010203"));
    CrashReportManagerActivity activity = open(crash(null));

    assertTrue(activity.isFinishing());
    // Nothing was started, so no result screen follows.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  private CrashReportManagerActivity open(ApplicationErrorReport report) {
    // The report travels as EXTRA_BUG_REPORT on an ACTION_APP_ERROR intent.
    Intent intent = new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report);
    return Robolectric.buildActivity(CrashReportManagerActivity.class, intent).setup().get();
  }

  private static int resultCode(CrashReportManagerActivity activity) {
    // If nothing was started, result is null and the next line throws. The component check ties
    // the code to ActionCompletedActivity, and the code falls back to 0 when the extra is absent.
    Intent result = shadowOf(activity).getNextStartedActivity();
    assertEquals(ActionCompletedActivity.class.getName(), result.getComponent().getClassName());
    return result.getIntExtra("com.facebook.appmanager.result_code", 0);
  }

  private static ApplicationErrorReport crash(ApplicationErrorReport.CrashInfo info) {
    // Builds a crash-type report for com.example.app, the package installed in setUp. Pass null
    // info to reach the missing-crash-info path.
    ApplicationErrorReport report = new ApplicationErrorReport();
    report.type = ApplicationErrorReport.TYPE_CRASH;
    report.packageName = "com.example.app";
    report.processName = "com.example.app";
    report.crashInfo = info;
    return report;
  }

  /** The installer app, which owns its permission. */
  private void installInstaller(Signature signature) {
    // Registers the installer permission with the installer package as its owner, so a lookup of
    // that permission names this package.
    install(SdkConstants.INSTALLER_PACKAGE, signature);
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.INSTALLER_PERMISSION;
    permission.packageName = SdkConstants.INSTALLER_PACKAGE;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);
  }

  private void install(String packageName, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // One signature per package, so each comparison is between single values.
    info.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
