/*
 * Tests the release protocol client against a local graph server that holds two placeholder APKs.
 * Before each test, setUp rebuilds the ServiceLocator with the root module plus a module that adds
 * the recording interceptor to the app's interceptor set. It then starts the init orchestrator,
 * waits for init and leaves restricted mode. fetch builds an UPDATE query for one package and
 * installed version and runs it on another thread. The tests then check the returned releases and
 * the recorded request, and the interceptor can strip artifacts from the answer.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.ReleaseQueryFlow;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Fetching the releases of installed family apps from the local server, which holds newer builds. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseProtocolClientTest {
  // Static: the HTTP client, built once in the process, keeps the first test's interceptor. Calls
  // made at once on other threads (the analytics upload) add to it too.
  private static final List<Request> requests = new CopyOnWriteArrayList<>();
  /** Drops the artifact of each release in the server's answer, as an incomplete release. */
  private static boolean dropArtifacts;
  /**
   * Started once for the class and shared by both tests.
   */
  private static LocalGraphServer localServer;
  private Application app;

  /** Passes each call on to the local server and records it. */
  private static final Interceptor server = chain -> {
    Request request = chain.request();
    requests.add(request);
    // proceed forwards the request unchanged to the local server.
    Response response = chain.proceed(request);
    if (!dropArtifacts) {
      return response;
    }
    try {
      // Reading the body consumes it, so a new response must be built with the edited JSON.
      JSONObject answer = new JSONObject(response.body().string());
      JSONArray updates = answer.getJSONArray("updates");
      for (int i = 0; i < updates.length(); i++) {
        // The artifact key is removed from every entry of the updates array.
        updates.getJSONObject(i).remove("artifact");
      }
      return response.newBuilder()
          .body(ResponseBody.create(MediaType.parse("application/json"), answer.toString())).build();
    } catch (JSONException e) {
      // The JSON error is wrapped in an IOException, the checked type an interceptor may throw.
      throw new IOException(e);
    }
  };

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // The file names carry package and version: com.example.app at 12 is newer than the installed
    // 10 that the tests send.
    Files.write(new File(apks, "com.example.app-12.apk").toPath(), "apk".getBytes());
    Files.write(new File(apks, "com.example.other-5.apk").toPath(), "apk".getBytes());
    localServer = new LocalGraphServer(apks, 0).start();
    System.setProperty("graph.endpoint", localServer.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    localServer.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The static state is reset per test, since the interceptor and its list outlive each test.
    requests.clear();
    dropArtifacts = false;
    // The module adds the recording interceptor to the app's interceptor set.
    Module fakeServer = b -> b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, (i, c) -> server);
    // A fresh ServiceLocator is built with the root module and the interceptor module together.
    ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), fakeServer));
    // The orchestrator is started explicitly, and awaitInit then waits for it to finish.
    InjectorRegistry.<InitOrchestrator>getInstance(BindingKeys.INIT_ORCHESTRATOR, app).start();
    Start.awaitInit(app);
    // Out of restricted mode, as when the user accepts the terms.
    InjectorRegistry.<RestrictedModeController>getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app)
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
  }

  private List<ReleaseInfo> fetch(String packageName, int installedVersion) throws Exception {
    ReleaseProtocolClient client = InjectorRegistry.getInstance(BindingKeys.RELEASE_PROTOCOL_CLIENT, app);
    ReleaseQuery query = ReleaseQuery.newBuilder()
        .setFlow(ReleaseQueryFlow.UPDATE)
        .setFilter(ReleaseFilter.create(packageName, ImmutableList.of(), "sig", null, 33, installedVersion))
        .build();
    Callable<List<ReleaseInfo>> call = () -> client.fetchReleases(query);
    // The fetch runs on another thread, and get blocks for its result or rethrows its failure.
    return Executors.newSingleThreadExecutor().submit(call).get();
  }

  @Test
  public void newerBuildOfAnInstalledAppComesBackAsARelease() throws Exception {
    List<ReleaseInfo> releases = fetch("com.example.app", 10);

    // Installed version 10 against the served 12 gives exactly one release.
    assertEquals(1, releases.size());
    assertEquals("com.example.app", releases.get(0).packageName);
    assertEquals(12, releases.get(0).versionCode);
    // Only the release query carries a flow parameter, so other recorded calls are skipped.
    Request query = requests.stream()
        .filter(r -> r.url().queryParameter("flow") != null).findFirst().get();
    assertEquals("update", query.url().queryParameter("flow"));
    // The fields parameter must request the updates edge.
    assertTrue(query.url().queryParameter("fields").startsWith("updates{"));
    // The device properties ride in the User-Agent, e.g. the installer's version (none here).
    assertTrue(query.header("User-Agent"), query.header("User-Agent").contains("FBOXIV/none"));
  }

  @Test
  public void releaseWithoutItsArtifactIsDropped() throws Exception {
    dropArtifacts = true;

    // With every artifact stripped, no release is left.
    assertTrue(fetch("com.example.app", 10).isEmpty());
  }
}
