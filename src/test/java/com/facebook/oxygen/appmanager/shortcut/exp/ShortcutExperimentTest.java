/*
 * Tests of the shortcut experiment service. Each action runs by building the intent service with
 * an action under the shared prefix and handling it synchronously. Outcomes are read from
 * CREATE_SHORTCUTS_KEY in the injected SharedPreferences and from the job pending under JOB_ID.
 * Putting the test group into the experiment provider before SCHEDULE_NEXT is what separates the
 * test group from the control case. The boot test stores a past end time and follows the broadcast
 * to the service it starts.
 */
package com.facebook.oxygen.appmanager.shortcut.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.ServiceLocator;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The shortcut A/B test turns shortcut creation on for the test group until it ends. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutExperimentTest {
  /**
   * Every action sent to the service is this prefix followed by a short name.
   */
  private static final String ACTIONS = "com.facebook.appmanager.shortcut.exp.";
  private Application app;
  private SharedPreferences preferences;
  private JobScheduler jobs;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    preferences =
        (SharedPreferences) ServiceLocator.get(app).getInstance(BindingKeys.SHARED_PREFERENCES);
    jobs = app.getSystemService(JobScheduler.class);
  }

  @Test
  public void theTestGroupCreatesShortcutsUntilTheExperimentEnds() {
    QuickExperimentProvider experiments = (QuickExperimentProvider)
        ServiceLocator.get(app).getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER);
    // Assigning the test group before scheduling is what turns shortcuts on and schedules the job.
    experiments.put(Authority.ASSIGNED, ShortcutExperimentManager.EXPERIMENT, "test");

    send("SCHEDULE_NEXT");
    assertTrue(createsShortcuts());
    JobInfo job = jobs.getPendingJob(ShortcutExperimentManager.JOB_ID);
    assertEquals(ShortcutExperimentJobService.class.getName(), job.getService().getClassName());
    // The job is a delayed one-off whose minimum latency equals the check interval.
    assertEquals(ShortcutExperimentManager.CHECK_INTERVAL_MS, job.getMinLatencyMillis());

    send("AB_TEST_EXPERIMENT_ENDED");
    // After the end action, a new schedule must clear the flag and leave no pending job.
    send("SCHEDULE_NEXT");
    assertFalse(createsShortcuts());
    assertNull(jobs.getPendingJob(ShortcutExperimentManager.JOB_ID));
  }

  @Test
  public void theControlGroupIsLeftAlone() {
    send("SCHEDULE_NEXT");
    assertFalse(createsShortcuts());
    assertNull(jobs.getPendingJob(ShortcutExperimentManager.JOB_ID));
  }

  @Test
  public void aBootEndsAnExperimentThatRanOut() {
    // An end time of 1 ms after the epoch has long passed. The flag starts true so the test can
    // see boot clear it.
    preferences.edit().putLong(ShortcutExperimentManager.END_TIME_KEY, 1)
        .putBoolean(ShortcutExperimentManager.CREATE_SHORTCUTS_KEY, true).commit();

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent started;
    // Boot may start other services first, so the queue is drained until the experiment service
    // appears. If none appears, started becomes null and the loop throws, failing the test.
    do {
      started = shadowOf(app).getNextStartedService();
    } while (!ShortcutExperimentService.class.getName()
        .equals(started.getComponent().getClassName()));
    // Boot requests the force-wakeup action, and handling it ends the expired experiment.
    assertEquals(ACTIONS + "FORCE_WAKEUP_EXTEND_END_EXPERIMENT", started.getAction());
    Robolectric.buildIntentService(ShortcutExperimentService.class, started)
        .create().handleIntent();

    assertFalse(createsShortcuts());
  }

  private void send(String action) {
    Intent intent = new Intent(app, ShortcutExperimentService.class).setAction(ACTIONS + action);
    Robolectric.buildIntentService(ShortcutExperimentService.class, intent).create().handleIntent();
  }

  private boolean createsShortcuts() {
    return preferences.getBoolean(ShortcutExperimentManager.CREATE_SHORTCUTS_KEY, false);
  }
}
