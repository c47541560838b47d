package com.facebook.oxygen.appmanager.protocol.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.ReleaseQueryFlow;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Fetching the releases of installed family apps from a server that knows newer builds. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseProtocolClientTest {
  // Static: the HTTP client, built once in the process, keeps the first test's server.
  private static final List<Request> requests = new ArrayList<>();
  /** The newest build the server has of each package: package, version code, artifact or not. */
  private static final List<Object[]> builds = new ArrayList<>();
  private Application app;

  /** Answers mobile_release_updates with the builds newer than the ones the device names. */
  private static final Interceptor server = chain -> {
    Request request = chain.request();
    requests.add(request);
    JSONObject answer = new JSONObject();
    try {
      String asked = request.url().queryParameter("builds");
      JSONArray updates = new JSONArray();
      for (Object[] build : builds) {
        JSONObject installed = asked == null ? null : new JSONObject(asked).optJSONObject((String) build[0]);
        if (installed != null && (int) build[1] > installed.getInt("version")) {
          updates.put(release((String) build[0], (int) build[1], (boolean) build[2]));
        }
      }
      answer.put("updates", updates).put("synced", true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
        .message("OK").body(ResponseBody.create(MediaType.parse("application/json"), answer.toString()))
        .build();
  };

  private static JSONObject release(String packageName, int versionCode, boolean withArtifact)
      throws Exception {
    JSONObject node = new JSONObject()
        .put("release_package", packageName)
        .put("release_number", versionCode)
        .put("version_name", versionCode + ".0")
        .put("download_uri", "https://cdn.example/" + packageName + ".apk")
        .put("file_name", packageName + ".apk")
        .put("file_mime", "application/vnd.android.package-archive")
        .put("file_size", 1024);
    if (withArtifact) {
      node.put("artifact", new JSONObject().put("signature", "sig").put("target_sdk", 33));
    }
    return node;
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    requests.clear();
    builds.clear();
    Module fakeServer = b -> b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, (i, c) -> server);
    ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), fakeServer));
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
    return Executors.newSingleThreadExecutor().submit(call).get();
  }

  @Test
  public void newerBuildOfAnInstalledAppComesBackAsARelease() throws Exception {
    builds.add(new Object[] {"com.example.app", 12, true});
    builds.add(new Object[] {"com.example.other", 5, true});

    List<ReleaseInfo> releases = fetch("com.example.app", 10);

    assertEquals(1, releases.size());
    assertEquals("com.example.app", releases.get(0).packageName);
    assertEquals(12, releases.get(0).versionCode);
    Request query = requests.stream()
        .filter(r -> r.url().queryParameter("flow") != null).findFirst().get();
    assertEquals("update", query.url().queryParameter("flow"));
    assertTrue(query.url().queryParameter("fields").startsWith("updates{"));
  }

  @Test
  public void releaseWithoutItsArtifactIsDropped() throws Exception {
    builds.add(new Object[] {"com.example.app", 12, false});

    assertTrue(fetch("com.example.app", 10).isEmpty());
  }
}
