/*
 * Runs the dogfooder login end to end against a local graph server built from two temp files:
 * users 1001 and 1002 each have a token, but only 1001 is listed as a trusted dogfooder. Before
 * each test, setUp drains start-up work, leaves restricted mode, and registers a fake family app
 * with the shadow package manager, together with its signature, API permission and dogfooding
 * provider. login then writes the uid and token to the "dogfooding" preferences, enables the
 * employee marker receiver and broadcasts the auth event. It idles the main looper before draining
 * the queued work, so the stored session is settled by the time the assertions run.
 */
package com.facebook.oxygen.appmanager.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.preloads.integration.authority.SsoProviderAuthority;
import com.facebook.oxygen.preloads.integration.dogfooding.DogfoodingContentProvider;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * An employee's login in the family app: the app manager takes the user and token from the app's
 * dogfooding provider, trades the token with the server for one of its own and keeps the session
 * when the server trusts the user as a dogfooder.
 */
@RunWith(RobolectricTestRunner.class)
// The app's clock reads Robolectric's, which idleFor moves.
@Config(instrumentedPackages = "com.facebook.analytics2.logger.DefaultClock", shadows = {QueuedWorkScheduler.class, Start.Sender.class})
public class SsoSessionTest {
  // The fake family app's package, its provider's authority and the pending intent's creator all
  // use this one package.
  private static final String KATANA = DebugFlags.PRIMARY_SSO_PACKAGE;
  // The field is static because the server is started once for the whole class and stopped after
  // the last test.
  private static LocalGraphServer server;
  private Application app;
  private SharedPreferences prefs;

  @BeforeClass
  public static void startServer() throws Exception {
    File dir = Files.createTempDirectory("graph").toFile();
    // Each line holds uid=token, so uid 1001 maps to token-1001 and uid 1002 maps to token-1002.
    Files.write(new File(dir, "user_tokens").toPath(), "1001=token-1001\n1002=token-1002\n".getBytes());
    // Only 1001 is listed, which is why the 1002 login in anotherUsersLoginIsRefused ends with no
    // stored token.
    Files.write(new File(dir, "trusted_dogfooders").toPath(), "1001\n".getBytes());
    // The port is passed as 0, and the address actually in use is read back through getUrl on the
    // next line.
    server = new LocalGraphServer(dir, 0).start();
    // The property is cleared in stopServer, so it does not outlast this class in the same JVM.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Runs the work that start-up queued on the shadowed scheduler before the test changes any
    // state.
    QueuedWorkScheduler.runAll();
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    prefs = InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, app);
    // The family app, signed as the app manager, owning its API permission, with its provider.
    ProviderInfo provider = new ProviderInfo();
    // The authority is built from KATANA by SsoProviderAuthority, so the provider is registered
    // under the authority derived from its own package.
    provider.authority = SsoProviderAuthority.get(KATANA);
    provider.packageName = KATANA;
    PackageInfo info = new PackageInfo();
    info.packageName = KATANA;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = KATANA;
    info.signatures = new android.content.pm.Signature[] {AppSignatures.primarySignature};
    info.providers = new ProviderInfo[] {provider};
    shadowOf(app.getPackageManager()).installPackage(info);
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.APP_MANAGER_PERMISSION;
    permission.packageName = KATANA;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);
    // Creating the provider from this ProviderInfo registers it under that authority with
    // Robolectric's content resolver.
    Robolectric.buildContentProvider(DogfoodingContentProvider.class).create(provider);
  }

  @Test
  public void aTrustedDogfoodersLoginIsKeptWithTheServersToken() throws Exception {
    login("1001", "token-1001");

    assertEquals("1001", prefs.getString("app_manager/dogfooder/uid", null));
    assertEquals(KATANA, prefs.getString("app_manager/dogfooder/package_name", null));
    // The default is the family app's own token, so this check also fails when no token is stored:
    // it passes only when a token exists and differs from token-1001.
    assertNotEquals("token-1001", prefs.getString("app_manager/dogfooder/access_token", "token-1001"));
  }

  @Test
  public void aWeekOldSessionIsRenewedAtTheNextCheckWhileTheEmployeeIsStillLoggedIn() throws Exception {
    login("1001", "token-1001");
    // A default of 0 makes a missing timestamp compare lower than any stored one.
    long first = prefs.getLong("app_manager/dogfooder/access_token_timestamp", 0);
    // Eight days moves the clock past one week from the first login's timestamp.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofDays(8));

    // The family app asks for a login check; its API permission lets the request in.
    shadowOf(app).grantPermissions(SdkConstants.APP_MANAGER_PERMISSION);
    // The broadcast names no package, so any registered receiver for this action can take it.
    app.sendBroadcast(new Intent("com.facebook.appmanager.fb4a.auth.CHECK_LOGGED_IN_STATUS"));
    // The receiver runs when the main looper idles; only after that is its queued work drained on
    // the next line.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();

    // The check is strictly greater, so rewriting the same timestamp would not count as a renewal.
    assertTrue(prefs.getLong("app_manager/dogfooder/access_token_timestamp", 0) > first);
  }

  @Test
  public void anotherUsersLoginIsRefused() throws Exception {
    login("1002", "token-1002");

    // With a null default, this passes only when no token is stored at all.
    assertNull(prefs.getString("app_manager/dogfooder/access_token", null));
  }

  /** The employee logs in to the family app, which marks it and sends its auth event. */
  private void login(String uid, String token) throws Exception {
    // Mode 0 is MODE_PRIVATE; commit makes the uid and token readable before the event is
    // broadcast.
    app.getSharedPreferences("dogfooding", 0).edit().putString("uid", uid).putString("access_token", token).commit();
    ComponentName marker = new ComponentName(KATANA,
        "com.facebook.oxygen.preloads.integration.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver");
    // The receiver is registered first, so the enable call on the next line has a known component
    // to change.
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(marker);
    app.getPackageManager().setComponentEnabledSetting(marker, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    // The wrapped intent is empty because only the pending intent's creator matters for this test.
    PendingIntent sender = PendingIntent.getBroadcast(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    // The creator is set to KATANA, so the sender_token extra reports the family app as the
    // sender.
    shadowOf(sender).setCreatorPackage(KATANA);
    // setPackage limits delivery to this app's own receivers.
    app.sendBroadcast(new Intent("com.facebook.appmanager.fb4a.auth.EVENT").setPackage(app.getPackageName())
        .putExtra("employee_loggedin", true).putExtra("sender_token", sender));
    // The main looper is idled before the queue is drained, so the receiver has queued its work
    // before runAll executes it.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();
  }
}
