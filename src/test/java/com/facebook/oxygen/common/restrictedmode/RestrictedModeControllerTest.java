/*
 * Boots the app's real bindings on a bare Application and takes the restricted-mode controller out
 * of restricted mode and back in. Along the way it checks listener notifications, the holding of
 * crash reports and the OkHttp client's refusal of network calls. setUp clears three static
 * singletons, installs the prod app config, builds the injector through boot, runs the controller
 * as an initializer and attaches a strongly held listener. That order matters because the
 * controller must have run before RestrictedModeState answers. Reporter events, listener change
 * types and sent crash reports each collect in their own list for the assertions.
 */
package com.facebook.oxygen.common.restrictedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.acra.CrashReportData;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ProvisioningException;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.appmanager.app.AppManagerConfig;
import com.facebook.oxygen.common.errorreporting.acra.CrashReportSender;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeEventReporter;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModuleBase;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.preloads.platform.support.http.client.RestrictedNetworkException;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Leaving and entering restricted mode through the app's bindings; network use is held back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestrictedModeControllerTest {
  /**
   * Filled by the event reporter that boot binds, and only when the app's table has no reporter of
   * its own.
   */
  private final List<String> reported = new ArrayList<>();
  /**
   * Change types in the order the listener received them; the tests compare whole lists, so the
   * order counts.
   */
  private final List<RestrictedModeChangeType> told = new ArrayList<>();
  /**
   * Crash reports that reach the sender's delivery callback; this stays empty while restricted.
   */
  private final List<CrashReportData> sent = new ArrayList<>();
  /** Held here: the manager keeps listeners added at run time only weakly. */
  private final RestrictedModeChangeListener listener = (controller, type) -> told.add(type);
  private Application app;
  private RestrictedModeController controller;

  @Before
  public void setUp() {
    // Each test is a new process: no singleton of an earlier test's injector.
    ReflectionHelpers.setStaticField(RestrictedModeControllerImpl.class, "instance", null);
    ReflectionHelpers.setStaticField(RestrictedModeManager.class, "instance", null);
    ReflectionHelpers.setStaticField(RestrictedModuleBase.class, "instance", null);
    app = RuntimeEnvironment.getApplication();
    // As the app does at start; the change reporter (config part) logs through analytics.
    AppTypeProvider.setInstance(AppManagerConfig.prodAppConfig);
    // boot must run before the getInstance calls below, since it creates the ServiceLocator they
    // resolve against.
    boot();
    // The controller is a high-priority initializer: it makes RestrictedModeState answer.
    ((RestrictedModeControllerImpl)
            InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER_IMPL, app))
        .run();
    controller = InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app);
    ((RestrictedModeManager)
            InjectorRegistry.getInstance(BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER, app))
        .addListener(listener);
  }

  /** The app's table; the change reporter is recorded here until the config part binds it. */
  private void boot() {
    // This locator is built to probe whether the reporter key is bound; if it is, this locator is
    // the one the test uses.
    ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
    try {
      // A ProvisioningException here means no module binds the reporter, which sends control into
      // the catch branch.
      InjectorRegistry.getInstance(BindingKeys.MANAGED_RESTRICTED_MODE_EVENT_REPORTER, app);
    } catch (ProvisioningException unbound) {
      // The reporter turns each event into component, reason and change type joined as text, so it
      // can be compared as a string.
      Module reporter = b -> b.bind(BindingKeys.MANAGED_RESTRICTED_MODE_EVENT_REPORTER,
          (injector, ctx) -> (RestrictedModeEventReporter) (component, reason, changeType) ->
              reported.add(component + ": " + reason + " " + changeType));
      // ServiceLocator.create is called a second time, now with the reporter module next to the
      // root module.
      ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), reporter));
    }
  }

  @Test
  public void leavingAndEnteringTellsListenersAndRefusesNetworkWhileRestricted() throws Exception {
    // Both the controller and the static state check start out restricted, before any exit.
    assertTrue(controller.isRestricted());
    assertTrue(RestrictedModeState.isRestricted(app));

    CrashReportSender sender = new CrashReportSender(app, sent::add);
    CrashReportData report = new CrashReportData();
    report.put("STACK_TRACE", "java.lang.IllegalStateException");
    report.put("USER_EMAIL", "someone");
    // While restricted, the sender holds the report, so nothing reaches sent until
    // sendStoredReports runs later.
    sender.send(report);
    assertTrue(sent.isEmpty());
    OkHttpClient client = InjectorRegistry.getInstance(BindingKeys.OK_HTTP_CLIENT_ID, app);
    // The request's target is not expected to accept a connection, so once unrestricted the call
    // still fails, but with a plain IOException instead of RestrictedNetworkException.
    Request request = new Request.Builder().url("http://localhost:9/").build();
    assertThrows(RestrictedNetworkException.class, () -> client.newCall(request).execute());

    controller.exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    assertFalse(controller.isRestricted());
    assertFalse(RestrictedModeState.isRestricted(app));
    assertTrue(controller.isExitAllowed());
    // Leaving restricted mode produces exactly one MODE_DISABLED notification.
    assertEquals(ImmutableList.of(RestrictedModeChangeType.MODE_DISABLED), told);
    IOException refused = assertThrows(IOException.class, () -> client.newCall(request).execute());
    // The failure is no longer the restricted-mode refusal, which shows that the client now
    // attempts the connection.
    assertFalse(refused instanceof RestrictedNetworkException);

    // Held reports go out once unrestricted, without the fields a report may not carry.
    sender.getReportStore().sendStoredReports();
    assertEquals(1, sent.size());
    // The delivered report is marked as held in restricted mode, and dropped_fields names the
    // removed USER_EMAIL key with a trailing comma.
    assertEquals("true", sent.get(0).get("acra_restricted_mode"));
    assertEquals("USER_EMAIL,", sent.get(0).get("dropped_fields"));

    // Re-entering restricts again, withdraws exit permission and appends MODE_ENABLED after the
    // earlier MODE_DISABLED.
    controller.enterRestrictedMode();
    assertTrue(controller.isRestricted());
    assertFalse(controller.isExitAllowed());
    assertEquals(
        ImmutableList.of(RestrictedModeChangeType.MODE_DISABLED, RestrictedModeChangeType.MODE_ENABLED),
        told);
  }

  @Test
  public void userExitWhileUnrestrictedChangesNothingButIsTold() {
    // The automatic exit leaves restricted mode first; its notifications are then cleared so only
    // the second call's are checked.
    controller.exitUnrestricted(UnrestrictedExitMode.AUTOMATIC, "partner", "allowed");
    told.clear();
    controller.exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "settings", "exit");
    assertFalse(controller.isRestricted());
    // A user exit while already unrestricted leaves the mode as it is and notifies LEFT_BY_USER
    // alone, with no MODE_DISABLED.
    assertEquals(ImmutableList.of(RestrictedModeChangeType.LEFT_BY_USER), told);
  }
}
