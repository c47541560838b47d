/*
 * Each test seeds the shared preferences with a dogfooder uid, access token and token timestamp,
 * builds the service through its create step, and then passes an intent straight to
 * onHandleIntent. It then checks which stored keys are gone. Because setUp runs before each test,
 * every test starts from freshly seeded credentials.
 */
package com.facebook.oxygen.appmanager.sso;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** fb4a's logout, and a login or check that finds no employee, clear the stored credentials. */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {
  private SharedPreferences prefs;
  private SsoService service;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    prefs = InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, app);
    prefs.edit()
        .putString("app_manager/dogfooder/uid", "42")
        .putString("app_manager/dogfooder/access_token", "token")
        .putLong("app_manager/dogfooder/access_token_timestamp", 1L)
        .commit();
    service = Robolectric.buildService(SsoService.class).create().get();
  }

  @Test
  public void logoutClearsTheCredentials() {
    service.onHandleIntent(new Intent("logged_out"));

    // Checking both the token and the uid shows that logout removes the identity as well as the
    // token.
    assertFalse(prefs.contains("app_manager/dogfooder/access_token"));
    assertFalse(prefs.contains("app_manager/dogfooder/uid"));
  }

  @Test
  public void loginAndCheckpointWithoutAnEmployeeMarkerClearTheCredentials() {
    service.onHandleIntent(new Intent("logged_in"));
    assertFalse(prefs.contains("app_manager/dogfooder/access_token"));

    // The logged_in intent above has already removed the token, so only the token is written back;
    // the checkpoint case then has something of its own to clear.
    prefs.edit().putString("app_manager/dogfooder/access_token", "token").commit();
    service.onHandleIntent(new Intent("login_checkpoint"));
    assertFalse(prefs.contains("app_manager/dogfooder/access_token"));
  }
}
