/*
 * Robolectric tests that call the install API's content provider through ContentResolver.call and
 * check how it answers. Each test first waits for app startup. Two tests switch the
 * "oxinstallapi_enabled" flag on and then read the error text from the "stringified_error" string
 * inside the reply's "exception" bundle. The third leaves the flag alone and expects the call
 * itself to throw.
 */
package com.facebook.oxygen.appmanager.installapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import com.facebook.bindings.BindingIds;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** SDK clients call the install API through the provider; failures come back under "exception". */
@RunWith(RobolectricTestRunner.class)
public class OxInstallApiProviderTest {
  /**
   * Every test calls this one URI, and the resolver routes each call to the provider registered
   * for this authority.
   */
  private static final Uri API = Uri.parse("content://com.facebook.appmanager.installapi");

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Waits for startup so that the injector can hand out the flag store and the preferences used
    // below.
    Start.awaitInit(app);
  }

  @Test
  public void anApiCallAnswersItsErrorUnderException() {
    enableApi();

    // The expected text names get_app_details as an unknown api, yet the failure comes back inside
    // the reply bundle rather than as a thrown exception.
    Bundle answer = app.getContentResolver().call(API, "get_app_details", "1", new Bundle());

    Bundle exception = answer.getBundle("exception");
    assertEquals("com.facebook.oxygen.sdk.app.installapi.contract.OxInstallSdkException: "
        + "Unknown api: get_app_details", exception.getString("stringified_error"));
  }

  @Test
  public void aBlockedCallerIsRefusedUnderException() {
    enableApi();
    SharedPreferences preferences =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.SHARED_PREFERENCES, app);
    // The blocked list is a JSON array string under this key. commit() writes synchronously, so
    // the provider sees the entry before the call below.
    preferences.edit().putString("/api_blocker/blocked_callers", "[\"com.example.blocked\"]").commit();
    Bundle args = new Bundle();
    args.putString("caller_package", "com.example.blocked");

    Bundle answer = app.getContentResolver().call(API, "get_app_details", "1", args);

    assertEquals("com.facebook.oxygen.sdk.app.installapi.contract.OxInstallSdkException: "
        + "api blocked", answer.getBundle("exception").getString("stringified_error"));
  }

  @Test
  public void aDisabledApiThrowsToTheCaller() {
    // Without enableApi the provider answers nothing, and the exception reaches the caller
    // instead.
    assertThrows(UnsupportedOperationException.class,
        () -> app.getContentResolver().call(API, "get_app_details", "1", new Bundle()));
  }

  /** The install API's gatekeeper, as the server would turn it on. */
  private void enableApi() {
    FeatureFlags flags = InjectorRegistry.getInstance(BindingIds.BindingKeys.FEATURE_FLAGS, app);
    // Overrides the gatekeeper with YES, the value the provider checks before it handles a call.
    flags.setOverride("oxinstallapi_enabled", TriState.YES);
  }
}
