package com.facebook.oxygen.appmanager.installer.tritium.token.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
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
    TritiumTokenJobService service =
        Robolectric.buildService(TritiumTokenJobService.class).create().get();

    assertTrue(service.onStartJob(null));

    ShadowJobService job = shadowOf(service);
    for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(job.getIsJobFinished());
    assertTrue(job.getIsRescheduleNeeded());
  }

  @Test
  public void aScheduledRetryRunsThisServiceOnceAfterTheDelay() {
    TokenUpdateScheduler scheduler =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.TOKEN_UPDATE_SCHEDULER, app);

    scheduler.scheduleJob(TokenUpdateScheduler.FAILURE_RETRY_DELAY_MS);
    scheduler.scheduleJob(TokenUpdateScheduler.REFRESH_INTERVAL_MS);

    JobInfo job = app.getSystemService(JobScheduler.class)
        .getPendingJob(JobSchedulerId.ELIGIBILITY_TOKEN_FETCH_JOB_ID.jobId());
    assertEquals(TritiumTokenJobService.class.getName(), job.getService().getClassName());
    assertEquals(TokenUpdateScheduler.FAILURE_RETRY_DELAY_MS, job.getMinLatencyMillis());
  }
}
