/*
 * Builds and creates the force sync service, hands it intents directly through onHandleIntent, and
 * reads the scheduler state store's last-checked time to tell whether an update check ran.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The force sync alarm makes the service run an update check now; other actions do not. */
@RunWith(RobolectricTestRunner.class)
public class FirstPartyForceSyncServiceTest {
  private SchedulerStateStore state;
  private FirstPartyForceSyncService service;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    state = InjectorRegistry.getInstance(BindingKeys.SCHEDULER_STATE_STORE, app);
    service = Robolectric.buildService(FirstPartyForceSyncService.class).create().get();
  }

  @Test
  public void forceSyncAlarmRunsAnUpdateCheck() {
    // An intent with the force sync alarm action, carrying request_id and caller extras.
    service.onHandleIntent(
        new Intent("com.facebook.oxygen.appmanager.firstparty.settings.ALARM_FORCE_SYNC_CHECK")
            .putExtra("request_id", "r1")
            .putExtra("caller", "com.facebook.katana"));

    // An update check leaves a positive last-checked time.
    assertTrue(state.getLastChecked() > 0);
  }

  @Test
  public void unknownActionRunsNoCheck() {
    service.onHandleIntent(new Intent("com.example.UNKNOWN"));

    // Zero means no check was recorded in the fresh state store.
    assertEquals(0, state.getLastChecked());
  }
}
