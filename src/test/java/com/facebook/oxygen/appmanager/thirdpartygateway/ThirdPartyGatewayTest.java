/*
 * Opens the gateway activity with a deep-link URI whose query carries the target package and the
 * link fields. Each test then checks what the shadow application recorded as started and whether
 * the gateway is finishing. For the refusal case, the error reporter's sender is swapped for a
 * list, which is then polled for the soft-error report because reports arrive from the reporter's
 * executor rather than the test thread.
 */
package com.facebook.oxygen.appmanager.thirdpartygateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.facebook.acra.CrashReportData;
import com.facebook.acra.ErrorReporter;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/**
 * Deep links through the gateway: a first-party app that is not installed goes to the stub
 * installer with the link's attribution; a package outside the family is turned away.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyGatewayTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void missingFirstPartyAppGoesToTheStubInstallerWithItsUtmFields() {
    Activity gateway = open("package_name=com.facebook.katana&utm_source=ads&impression_id=i1");

    // getNextStartedActivity removes and returns the earliest recorded start, so only the stub
    // installer's intent is read here.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(StubInstallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("com.facebook.katana", started.getStringExtra("package_name"));
    assertEquals("ads", started.getStringExtra("utm_source"));
    assertEquals("i1", started.getStringExtra("impression_id"));
    // Besides the fields copied from the query, the intent is tagged with the method that launched
    // it.
    assertEquals("THIRD_PARTY_GATEWAY", started.getStringExtra("method_type"));
    assertTrue(gateway.isFinishing());
  }

  @Test
  public void packageOutsideTheFamilyIsTurnedAway() throws Exception {
    // A copy-on-write list lets the reporter's executor add reports while awaitReport is iterating
    // over the list.
    List<CrashReportData> reports = new CopyOnWriteArrayList<>();
    // The method reference makes each report sent by the reporter land in the list instead.
    ErrorReporter.getInstance().setReportSender(reports::add);
    Activity gateway = open("package_name=com.example.other");

    // null means the gateway started no activity at all.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(gateway.isFinishing());
    // A short name is reported whole.
    assertEquals("com.example.other", awaitReport(reports, "ThirdPartyGatewayActivity_NOT_FIRST_PARTY")
        .get("soft_error_message"));
  }

  /** The report of that category, sent from the error reporter's executor. */
  private CrashReportData awaitReport(List<CrashReportData> reports, String category)
      throws InterruptedException {
    // Up to 100 rounds with a 20 ms sleep each gives the report roughly two seconds to arrive,
    // plus idling time.
    for (int i = 0; i < 100; i++) {
      for (CrashReportData report : reports) {
        if (category.equals(report.get("soft_error_category"))) {
          return report;
        }
      }
      // The main looper is idled each round so any step posted to it can run before the next
      // check.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // The failure message lists every report that did arrive, under whatever category.
    throw new AssertionError("no " + category + " report in " + reports);
  }

  private Activity open(String query) {
    Intent intent = new Intent(app, ThirdPartyGatewayActivity.class)
        .setData(Uri.parse("https://example.com/gateway?" + query));
    // setup drives the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(ThirdPartyGatewayActivity.class, intent).setup().get();
  }
}
