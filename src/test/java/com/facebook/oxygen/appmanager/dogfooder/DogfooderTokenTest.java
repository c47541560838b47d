/*
 * Checks that a dogfooder token stored in DogfooderSettings is the token the accessTokenId binding
 * hands out. It then sends an API error to every registered error listener: with HTTP 200 the
 * token stays in place, and with HTTP 400 it is replaced.
 */
package com.facebook.oxygen.appmanager.dogfooder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.method.ApiError;
import com.facebook.preloads.platform.support.http.method.ErrorListener;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The dogfooder token stands in for the app token of API requests until the server rejects it. */
@RunWith(RobolectricTestRunner.class)
public class DogfooderTokenTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Token and uid are committed before each test, so the binding starts out on the dogfooder
    // token.
    DogfooderSettings.getInstance(ServiceLocator.get(app)).edit2()
        .putAccessToken(Secret.fromString("df-token")).putUid("42").commit();
  }

  @Test
  public void anInvalidTokenErrorOfTheApiTurnsTheDogfooderTokenOff() {
    assertEquals("df-token", token());

    serverError(200);
    assertEquals("df-token", token());

    // The app's own token takes its place.
    serverError(400);
    assertNotEquals("df-token", token());
  }

  /** What the API caller hands its error listeners for an invalid-token answer. */
  private void serverError(int httpCode) {
    Set<ErrorListener> listeners = InjectorRegistry.getSet(BindingKeys.errorListenersId, app);
    for (ErrorListener listener : listeners) {
      // Each call sends the same error code and message; only the HTTP status differs between
      // calls.
      listener.onError(new ApiError(httpCode, 190, "bad token", "{}", null));
    }
  }

  private String token() {
    Secret token = InjectorRegistry.getInstance(BindingKeys.accessTokenId, app);
    // Unwraps the current binding, or gives null when there is none.
    return token == null ? null : token.unwrap(Secret.RedactionReason.of("test"));
  }
}
