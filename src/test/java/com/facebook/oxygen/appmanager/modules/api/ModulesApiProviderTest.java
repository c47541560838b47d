/*
 * Tests the modules API. The injected session-state handler is called on a worker thread: it
 * answers an empty "states" list for a package with no module updates and rejects an empty package
 * name. With the kill switch reporting the API as disabled, the provider call throws to the
 * caller.
 */
package com.facebook.oxygen.appmanager.modules.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.modules.api.session.SessionStatesHandler;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The modules API: its provider's gate and the session-state handler behind it. */
@RunWith(RobolectricTestRunner.class)
public class ModulesApiProviderTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void sessionStatesOfAPackageWithoutModuleUpdatesAreEmpty() throws Exception {
    SessionStatesHandler handler = InjectorRegistry.getInstance(BindingKeys.ALL_SESSION_STATES_HANDLER, app);
    // Off the main thread, as provider calls arrive.
    ExecutorService binder = Executors.newSingleThreadExecutor();

    // get() blocks until the handler's reply is ready.
    Bundle reply = binder.submit(() -> handler.getStates("com.example.app")).get();

    // The reply carries an empty list under "states", not a missing entry.
    assertEquals(0, reply.getParcelableArrayList("states").size());
    ExecutionException noPackage =
        assertThrows(ExecutionException.class, () -> binder.submit(() -> handler.getStates("")).get());
    assertTrue(noPackage.getCause() instanceof IllegalArgumentException);
  }

  @Test
  public void callsAreRefusedWhileTheApiIsOff() {
    // Off here: its kill switch is on by default and this build has no preload SDK to update.
    ModulesApiKillSwitch killSwitch = InjectorRegistry.getInstance(BindingKeys.MODULES_API_KILL_SWITCH, app);
    // Checks the premise first, so a failure here points at the switch and not at the provider.
    assertFalse(killSwitch.isEnabled());

    // The URI is built from the contract's authority, so it reaches the modules provider.
    Uri api = Uri.parse("content://" + ModulesContract.AUTHORITY);
    // While the API is off, the call throws UnsupportedOperationException instead of returning a
    // bundle.
    assertThrows(UnsupportedOperationException.class,
        () -> app.getContentResolver().call(api, "get_all_module_session_states", null, new Bundle()));
  }
}
