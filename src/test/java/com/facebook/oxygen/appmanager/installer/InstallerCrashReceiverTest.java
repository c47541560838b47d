/*
 * Tests that installer broadcasts carrying a crash or a soft error turn into error reports. setUp
 * points the error reporter's sender at a list. send broadcasts to this app's own package and
 * drains the main looper so the receiver runs. awaitReport then polls that list for a report whose
 * soft error message begins with "Rerouted", because other reports from the app can land there
 * too.
 */
package com.facebook.oxygen.appmanager.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.facebook.acra.CrashReportData;
import com.facebook.acra.ErrorReporter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Crashes and soft errors that the installer app reroutes reach the app's error reports. */
@RunWith(RobolectricTestRunner.class)
public class InstallerCrashReceiverTest {
  /**
   * The reporter's executor adds to this list while the test thread iterates over it, so a
   * copy-on-write list avoids a ConcurrentModificationException in the middle of the loop.
   */
  private final List<CrashReportData> reports = new CopyOnWriteArrayList<>();
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Has to be in place before any broadcast, so that each report lands in the list instead of
    // being sent.
    ErrorReporter.getInstance().setReportSender(reports::add);
  }

  @Test
  public void aCrashIsReportedWithTheInstallersThrowable() throws Exception {
    // The throwable travels as a Serializable extra under "error", and its message must show up in
    // the report's stack trace.
    send(new Intent(InstallerCrashReceiver.ACTION_APPMANAGER_CRASHED)
        .putExtra("error", new IllegalStateException("installer broke")));

    CrashReportData report = awaitReport();
    // A crash gets this fixed category whatever the intent carries.
    assertEquals("REROUTED_INSTALLER_CRASHED", report.get("soft_error_category"));
    assertTrue(report.get("STACK_TRACE").contains("installer broke"));
  }

  @Test
  public void aSoftErrorKeepsItsCategoryAndPrefixesItsMessage() throws Exception {
    send(new Intent(InstallerCrashReceiver.ACTION_APPMANAGER_SOFT_ERROR)
        .putExtra("error_category", "INSTALLER_SESSION")
        .putExtra("error_message", "session lost")
        .putExtra("error", new RuntimeException("cause")));

    CrashReportData report = awaitReport();
    assertEquals("INSTALLER_SESSION", report.get("soft_error_category"));
    // The receiver prefixes the given message with "Rerouted from Installer: ". awaitReport also
    // matches on that prefix.
    assertEquals("Rerouted from Installer: session lost", report.get("soft_error_message"));
  }

  @Test
  public void aSoftErrorWithoutExtrasGetsTheDefaults() throws Exception {
    send(new Intent(InstallerCrashReceiver.ACTION_APPMANAGER_SOFT_ERROR));

    CrashReportData report = awaitReport();
    assertEquals("REROUTED_INSTALLER_UNSPECIFIED", report.get("soft_error_category"));
    // With no extras at all, both the category and the message fall back to fixed defaults.
    assertEquals("Rerouted from Installer: <no message provided>", report.get("soft_error_message"));
  }

  private void send(Intent intent) {
    // setPackage makes the broadcast explicit to this app, so the receiver declared in it gets the
    // broadcast.
    app.sendBroadcast(intent.setPackage(app.getPackageName()));
    // Robolectric delivers broadcasts on the main looper, so idling runs the pending onReceive.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The rerouted report, sent from the error reporter's executor among the app's others. */
  private CrashReportData awaitReport() throws InterruptedException {
    // Polls up to 100 rounds of 20 ms, about two seconds, before giving up.
    for (int i = 0; i < 100; i++) {
      for (CrashReportData report : reports) {
        String message = report.get("soft_error_message");
        // Skips reports that have no message or come from elsewhere. The first rerouted one found
        // is returned.
        if (message != null && message.startsWith("Rerouted")) {
          return report;
        }
      }
      // Idles again on each round in case the receiver queued more main-thread work.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    throw new AssertionError("no rerouted report in " + reports);
  }
}
