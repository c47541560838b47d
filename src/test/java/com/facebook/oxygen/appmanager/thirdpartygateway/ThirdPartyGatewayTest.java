package com.facebook.oxygen.appmanager.thirdpartygateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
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

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(StubInstallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("com.facebook.katana", started.getStringExtra("package_name"));
    assertEquals("ads", started.getStringExtra("utm_source"));
    assertEquals("i1", started.getStringExtra("impression_id"));
    assertEquals("THIRD_PARTY_GATEWAY", started.getStringExtra("method_type"));
    assertTrue(gateway.isFinishing());
  }

  @Test
  public void packageOutsideTheFamilyIsTurnedAway() {
    Activity gateway = open("package_name=com.example.other");

    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(gateway.isFinishing());
  }

  private Activity open(String query) {
    Intent intent = new Intent(app, ThirdPartyGatewayActivity.class)
        .setData(Uri.parse("https://example.com/gateway?" + query));
    return Robolectric.buildActivity(ThirdPartyGatewayActivity.class, intent).setup().get();
  }
}
