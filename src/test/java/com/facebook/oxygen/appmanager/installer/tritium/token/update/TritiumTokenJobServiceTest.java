/*
 * Tests the eligibility token job service and its scheduler. runJob builds the service, starts the
 * job with null parameters and polls its Robolectric shadow until the job reports finished, idling
 * the main looper on each round. With no server the fetch fails and a reschedule is requested.
 * With a local graph server set through the "graph.endpoint" property and restricted mode exited,
 * the token is stored as eligible and no reschedule is asked for. The last test schedules twice
 * and expects the pending job to keep the first delay.
 */
package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import start.Start;

/** The eligibility token job: fetching the token and scheduling the next try. */
@RunWith(RobolectricTestRunner.class)
public class TritiumTokenJobServiceTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void aFailedFetchFinishesTheJobAndAsksForARetry() throws Exception {
    ShadowJobService job = runJob();
    assertTrue(job.getIsJobFinished());
    assertTrue(job.getIsRescheduleNeeded());
  }

  @Test
  public void theServersTokenIsStoredAndNoRetryIsAsked() throws Exception {
    // The server runs from a new temporary directory, and its URL feeds the endpoint property
    // below.
    LocalGraphServer server = new LocalGraphServer(Files.createTempDirectory("graph").toFile(), 0).start();
    // Set before the job starts, so the job's fetch goes to the local server.
    System.setProperty("graph.endpoint", server.getUrl());
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The finally block clears the property and stops the server even when an assertion fails, so
    // the other tests still run without an endpoint.
    try {
      ShadowJobService job = runJob();
      assertTrue(job.getIsJobFinished());
      // False means the job finished without asking to be retried.
      assertFalse(job.getIsRescheduleNeeded());
      assertTrue(((EligibilityTokenStore) InjectorRegistry.getInstance(
          BindingIds.BindingKeys.ELIGIBILITY_TOKEN_STORE, app)).loadToken().isEligible());
    } finally {
      System.clearProperty("graph.endpoint");
      server.stop();
    }
  }

  private ShadowJobService runJob() throws Exception {
    TritiumTokenJobService service =
        Robolectric.buildService(TritiumTokenJobService.class).create().get();
    // Returning true means the work goes on asynchronously, which is why the loop below waits for
    // the finish.
    assertTrue(service.onStartJob(null));
    ShadowJobService job = shadowOf(service);
    // Polls up to 100 rounds of 20 ms. The job is returned even if it never finished, and the
    // caller's assertion then fails.
    for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return job;
  }

  @Test
  public void aScheduledRetryRunsThisServiceOnceAfterTheDelay() {
    TokenUpdateScheduler scheduler =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.TOKEN_UPDATE_SCHEDULER, app);

    // Both calls schedule the same job id. The assertion below expects the retry delay to remain
    // after the refresh call.
    scheduler.scheduleJob(TokenUpdateScheduler.FAILURE_RETRY_DELAY_MS);
    scheduler.scheduleJob(TokenUpdateScheduler.REFRESH_INTERVAL_MS);

    // The pending job is looked up by the eligibility token job id.
    JobInfo job = app.getSystemService(JobScheduler.class)
        .getPendingJob(JobSchedulerId.ELIGIBILITY_TOKEN_FETCH_JOB_ID.jobId());
    assertEquals(TritiumTokenJobService.class.getName(), job.getService().getClassName());
    assertEquals(TokenUpdateScheduler.FAILURE_RETRY_DELAY_MS, job.getMinLatencyMillis());
  }
}
