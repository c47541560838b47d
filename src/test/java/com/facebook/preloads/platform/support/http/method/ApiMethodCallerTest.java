/*
 * Drives ApiMethodCaller through the real injected HTTP stack. An interceptor bound as an
 * application interceptor records each request and replies with whatever code and body the test
 * has set. RELEASES builds a POST carrying a package name and access token and parses "count" from
 * the JSON reply. The tests check the request the caller builds (URL, form fields including a
 * device ID it adds itself, User-Agent) and the per-host counter it records afterwards. They also
 * check that a call is refused while restricted mode is on and that an error reply becomes an
 * ApiException.
 */
package com.facebook.preloads.platform.support.http.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.http.client.RestrictedNetworkException;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiMethodCallerTest {
  private Application app;
  private final List<Request> requests = new ArrayList<>();
  /**
   * The interceptor reads these fields when the request runs, so a test must set them before
   * calling execute.
   */
  private int code = 200;
  private String body = "{}";

  /** Answers in place of the server, after the client's own interceptors ran. */
  private final Interceptor server = chain -> {
    // Requests are recorded before the reply is built, so an empty list proves that no request
    // reached this point.
    requests.add(chain.request());
    return new Response.Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_1_1)
        .code(code)
        .message("status")
        .body(ResponseBody.create(MediaType.parse("application/json"), body))
        .build();
  };

  /** Asks for the release count of one package. */
  private static final ApiMethod<String, Integer> RELEASES = new ApiMethod<String, Integer>() {
    @Override
    public ApiRequest buildRequest(String packageName) {
      return new ApiRequest.Builder()
          .setMethod(ApiRequest.Method.POST)
          .setPath("mobile_release_updates")
          .addParam("package_name", packageName)
          .setAccessToken(Secret.fromString("token"))
          .build();
    }

    @Override
    public Integer parseResponse(String packageName, ApiResult result) {
      // optInt yields -1 when "count" is missing or not a number.
      return result.getJson().optInt("count", -1);
    }
  };

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Module fakeServer = b -> b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, (injector, ctx) -> server);
    ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), fakeServer));
  }

  private ApiMethodCaller caller() {
    return InjectorRegistry.getInstance(BindingKeys.apiMethodCallerId, app);
  }

  /** The app is unrestricted while its mode file exists. */
  private void leaveRestrictedMode() throws Exception {
    // createNewFile returns false if the file already exists, so the assertion also checks that
    // the test started restricted.
    assertTrue(new File(app.getDir("restricted_mode", Context.MODE_PRIVATE), "unrestricted.mode").createNewFile());
  }

  @Test
  public void callReachesTheGraphEndpointWithDeviceIdAndLogsTheHost() throws Exception {
    leaveRestrictedMode();
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // The counter flag is switched on so that the pinned-host count below is recorded at all.
    flags.setOverride("appmanager_counter_operations", TriState.YES);
    // With this body, RELEASES parses 3, which is the value the first assertion expects.
    body = "{\"count\": 3}";

    assertEquals(Integer.valueOf(3), caller().execute(RELEASES, "com.example.app"));

    Request request = requests.get(0);
    assertEquals("https://graph.facebook.com/v2.6/mobile_release_updates", request.url().toString());
    FormBody form = (FormBody) request.body();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < form.size(); i++) {
      names.add(form.name(i) + "=" + form.value(i));
    }
    assertTrue(names.contains("package_name=com.example.app"));
    assertTrue(names.contains("access_token=token"));
    // RELEASES never adds device_id, so its presence shows the caller appends the injected device
    // ID to every request.
    assertTrue(names.contains("device_id=" + InjectorRegistry.getInstance(BindingKeys.DEVICE_ID, app)));
    assertTrue(request.header("User-Agent").startsWith(app.getPackageName() + "/"));

    // This uses the same two-step flush as the counters test: let the 500 ms delay pass, then
    // drain the background looper that writes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    shadowOf((Looper) InjectorRegistry.getInstance(BindingKeys.nonUiLooper, app)).idle();
    CountersStore counters = InjectorRegistry.getInstance(BindingKeys.COUNTERS_STORE, app);
    long[] pinned = new long[1];
    // The database refuses the main thread, so the read runs on a joined thread; one call gives a
    // delta of 1 for the host.
    Thread reader = new Thread(
        () -> pinned[0] = counters.getCounters().getCounter("/pinnedhost/graph.facebook.com").getDelta());
    reader.start();
    reader.join();
    assertEquals(1, pinned[0]);
  }

  @Test
  public void restrictedModeRefusesTheCallBeforeItLeaves() {
    // No mode file has been created, so the call fails before the interceptor is reached.
    assertThrows(RestrictedNetworkException.class, () -> caller().execute(RELEASES, "com.example.app"));
    assertTrue(requests.isEmpty());
  }

  @Test
  public void serverErrorBecomesAnApiException() throws Exception {
    leaveRestrictedMode();
    code = 400;
    // A 400 reply with this error JSON is expected to expose the code and the message through
    // getError().
    body = "{\"error\": {\"code\": 190, \"message\": \"bad token\"}}";

    ApiException error = assertThrows(ApiException.class, () -> caller().execute(RELEASES, "com.example.app"));
    assertEquals(190, error.getError().errorCode);
    assertEquals("bad token", error.getError().message);
  }
}
