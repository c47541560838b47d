/*
 * One test of the UpdatePeriodicCheck task. It syncs gatekeepers once from an empty
 * LocalGraphServer while unrestricted, then stops the server and re-enters restricted mode. It
 * then runs the task twice. The first run comes right after the sync and leaves the last-check
 * time at 0. After the stored sync timestamp is moved back past four days, the second run records
 * a check. The server is needed only for the sync, so it is stopped and its endpoint property
 * cleared before the task runs.
 */
package com.facebook.oxygen.appmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The periodic check stops the update scheduling only once the last server sync is stale. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePeriodicCheckTest {

  @Test
  public void thePeriodicCheckStopsSchedulingOnlyFourDaysAfterTheLastSync() throws Exception {
    // An empty data directory is enough, since only the sync's timestamp is used.
    LocalGraphServer server = new LocalGraphServer(Files.createTempDirectory("apks").toFile(), 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    RestrictedModeController restrictedMode =
        InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app);
    restrictedMode.exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app)).syncFromServer();
    System.clearProperty("graph.endpoint");
    server.stop();
    // Back in restricted mode, a stop only records a skipped check.
    restrictedMode.enterRestrictedMode();
    SchedulerStateStore state = InjectorRegistry.getInstance(BindingKeys.SCHEDULER_STATE_STORE, app);
    // The task is picked by name from the registered periodic tasks; get() throws if no task has
    // that name.
    PeriodicWorkTask check = InjectorRegistry.<PeriodicWorkTask>getSet(BindingKeys.periodicWorkTasks, app)
        .stream().filter(task -> task.getName().equals("UpdatePeriodicCheck")).findFirst().get();

    check.run();
    // Zero shows the task stopped nothing while the sync was still fresh.
    assertEquals(0, state.getLastChecked());

    // As if that sync was four days ago.
    SharedPreferences gatekeepers = InjectorRegistry.getInstance(BindingKeys.GATEKEEPER_PREFERENCES, app);
    // Moving the timestamp back four days plus one extra second puts it just past the four-day
    // limit. commit() writes synchronously, so the next run reads the new value.
    gatekeepers.edit().putLong("server_sync_timestamp",
        gatekeepers.getLong("server_sync_timestamp", 0) - TimeUnit.DAYS.toMillis(4) - 1000).commit();
    check.run();
    // With the sync now stale, the stop records a skipped check, which sets the last-check time.
    assertTrue(state.getLastChecked() > 0);
  }
}
