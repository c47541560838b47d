/*
 * Checks the feature flag store's precedence and its change notifications. Local overrides win
 * over server values and registered defaults, names that are not registered read as off, and
 * listeners get a set of gatekeeper names only when a value actually changes. Every test watches
 * notifications through the listener added in setUp, which fills the shared changes list.
 * syncFromServer sends its request through the injected HTTP client, where the server interceptor
 * records the "query" form field and replies with both gatekeepers set to 1. The sync is blocked
 * until the unrestricted.mode file exists.
 */
package com.facebook.preloads.platform.support.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.appmanager.app.AppManagerConfig;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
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
public class GatekeeperStoreTest {
  /**
   * This is a registered gatekeeper that defaults to off and is also present in the server reply.
   */
  private static final String COUNTERS_GK = "appmanager_counter_operations";
  /**
   * This is a registered gatekeeper whose default is on.
   */
  private static final String PERIODIC_WORK_GK = "oxygen_preloads_enable_periodicwork";

  /**
   * Each entry is one notification, holding the set of names that changed in it.
   */
  private final List<Set<String>> changes = new ArrayList<>();
  private FeatureFlags flags;

  private final List<String> queries = new ArrayList<>();
  private Application app;

  /** Answers the sync in place of the server, after the client's own interceptors ran. */
  private final Interceptor server = chain -> {
    FormBody form = (FormBody) chain.request().body();
    for (int i = 0; i < form.size(); i++) {
      if (form.name(i).equals("query")) {
        queries.add(form.value(i));
      }
    }
    return new Response.Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_1_1)
        .code(200)
        .message("OK")
        .body(ResponseBody.create(MediaType.parse("application/json"),
            "{\"gatekeepers\": {\"" + COUNTERS_GK + "\": 1, \"unregistered_gk\": 1}}"))
        .build();
  };

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Binding the interceptor into the application interceptor set places it in the real client's
    // chain, where it answers in place of the network.
    Module fakeServer = b -> b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, (i, c) -> server);
    // As the app's own Application does first thing; the access token is made from it.
    AppTypeProvider.setInstance(AppManagerConfig.prodAppConfig);
    ServiceLocator.create(app, ImmutableList.of(new AppRootModule(), fakeServer));
    flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.addListener(changes::add);
  }

  @Test
  public void overrideWinsAndListenersHearOnlyRealChanges() {
    assertFalse(flags.isEnabled(COUNTERS_GK));

    flags.setOverride(COUNTERS_GK, TriState.YES);
    // The repeated identical override must not notify, which is why the expected change list below
    // has only two entries.
    flags.setOverride(COUNTERS_GK, TriState.YES);
    assertTrue(flags.isEnabled(COUNTERS_GK));

    flags.clearOverride(COUNTERS_GK);
    assertFalse(flags.isEnabled(COUNTERS_GK));
    // The two notifications are the override turning the flag on and the clear turning it off
    // again.
    assertEquals(ImmutableList.of(ImmutableSet.of(COUNTERS_GK), ImmutableSet.of(COUNTERS_GK)), changes);
  }

  @Test
  public void registeredDefaultsApplyAndUnknownNamesAreOff() {
    assertTrue(flags.isEnabled(PERIODIC_WORK_GK));
    assertFalse(flags.isEnabled("no_such_gatekeeper"));

    // Overriding NO turns the default-on flag off, and clearOverrides turns it back on, which
    // makes two notifications.
    flags.setOverride(PERIODIC_WORK_GK, TriState.NO);
    flags.clearOverrides();
    assertTrue(flags.isEnabled(PERIODIC_WORK_GK));
    assertEquals(2, changes.size());
  }

  @Test
  public void syncStoresServerValuesAndNotifiesOnlyRegisteredChanges() throws Exception {
    // createNewFile returns false if the file already exists, so this also checks that the test
    // starts from restricted mode.
    assertTrue(new File(app.getDir("restricted_mode", Context.MODE_PRIVATE), "unrestricted.mode").createNewFile());

    flags.syncFromServer();

    assertTrue(queries.get(0).contains(COUNTERS_GK));
    assertTrue(flags.isEnabled(COUNTERS_GK));
    // The server value is kept even for the unregistered name, yet the change list below names
    // only COUNTERS_GK.
    assertEquals(TriState.YES, flags.getServerState("unregistered_gk"));
    assertEquals(ImmutableList.of(ImmutableSet.of(COUNTERS_GK)), changes);
    assertTrue(flags.hasSynced());
  }

  @Test
  public void syncInRestrictedModeFetchesNothing() {
    // Without the mode file the app is still restricted, so no request is made and nothing is
    // stored or notified.
    flags.syncFromServer();

    assertFalse(flags.hasSynced());
    assertTrue(changes.isEmpty());
    assertTrue(queries.isEmpty());
  }
}
