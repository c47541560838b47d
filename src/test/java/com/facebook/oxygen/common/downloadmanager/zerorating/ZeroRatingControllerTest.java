/*
 * Checks the zero-rating controller against a local graph server that serves a single token file
 * with a ttl of 300 and one rewrite rule. The class setup writes that file into a temporary
 * directory, starts the server and points the graph.endpoint system property at it. Each test then
 * leaves restricted mode, turns the zero-rating flag on, sets the operator codes and picks the
 * active network type. Only then does it call refreshTokenAsync and rewriteUrl.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import start.Start;

/**
 * On a metered network the download manager fetches the carrier's zero-rating token from the
 * server and rewrites download URLs by its rules; on Wi-Fi it asks for none.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroRatingControllerTest {
  private static final String URL = "http://downloads.example.com/apk/app.apk";
  private static LocalGraphServer server;
  private Application app;
  private ZeroRatingController controller;

  @BeforeClass
  public static void startServer() throws Exception {
    File dir = Files.createTempDirectory("apks").toFile();
    // The matcher needs four backslashes in Java source: the JSON text then holds two, which JSON
    // reads as one, so the regex sees an escaped dot that matches only a literal dot after
    // downloads.
    Files.write(new File(dir, "zero_token.json").toPath(), ("{\"ttl\": 300, \"rewrite_rules\": "
        + "[{\"matcher\": \"^http://downloads\\\\.\", \"replacer\": \"http://zero.downloads.\"}]}")
        .getBytes());
    // Port 0 lets the system choose a free port, which is why the endpoint property comes from
    // getUrl and not from a fixed number.
    server = new LocalGraphServer(dir, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    // The property is cleared before the server stops, so later code in the same JVM does not
    // resolve the endpoint to a server that is gone.
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_enable_zerorating", TriState.YES);
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setNetworkOperator("310260");
    shadowOf(telephony).setSimOperator("310260");
    // The controller is fetched last, after the mode change, the flag override and the operator
    // codes, so whatever it reads when it is built already sees all three.
    controller = InjectorRegistry.getInstance(BindingKeys.ZERO_RATING_CONTROLLER_ID, app);
  }

  @Test
  public void onAMeteredNetworkTheTokenIsFetchedAndUrlsAreRewritten() throws Exception {
    useNetwork(ConnectivityManager.TYPE_MOBILE);

    // The get is bounded to ten seconds so a server that never answers fails the test instead of
    // hanging it; 300 is the ttl written into zero_token.json above.
    assertEquals(300, controller.refreshTokenAsync().get(10, TimeUnit.SECONDS).ttl);

    // The rule's matcher matches only the leading host prefix of URL, so the replacer swaps just
    // that prefix and the path is kept as it was.
    assertEquals("http://zero.downloads.example.com/apk/app.apk", controller.rewriteUrl(URL));
  }

  @Test
  public void onWifiNoTokenIsAskedForAndUrlsStay() throws Exception {
    useNetwork(ConnectivityManager.TYPE_WIFI);

    // On Wi-Fi the future completes with null instead of a token, and with no token rewriteUrl
    // hands back its input unchanged.
    assertNull(controller.refreshTokenAsync().get(10, TimeUnit.SECONDS));
    assertEquals(URL, controller.rewriteUrl(URL));
  }

  private void useNetwork(int type) {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // The shadow network is connected and available with subtype 0; only the type differs between
    // the two tests.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
  }
}
