/*
 * Runs ConnectivityCheckJobSchedulerService on a faked active network and checks
 * ConnectivityCheckStore and the rescheduled job. A mobile network leaves the unmetered time at
 * its -1 value. A Wi-Fi network records a positive time, and the job is then pending again with a
 * one-day minimum latency on an unmetered network.
 */
package com.facebook.oxygen.appmanager.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import start.Start;

/** The connectivity check job records when an unmetered network was seen and runs again a day later. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckJobTest {
  private Application app;

  private void runJobOn(int networkType) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Fakes the active network as connected and of the given type before the service runs.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    // The service is created fresh on each call, and startWork is given null for its argument.
    Robolectric.buildService(ConnectivityCheckJobSchedulerService.class).create().get()
        .startWork(null);
  }

  @Test
  public void onlyAnUnmeteredNetworkIsRecordedAndTheJobRunsAgainADayLater() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ConnectivityCheckStore store =
        InjectorRegistry.getInstance(BindingKeys.CONNECTIVITY_CHECK_STORE_ID, app);
    runJobOn(ConnectivityManager.TYPE_MOBILE);
    // A mobile network is not recorded, so the store keeps -1.
    assertEquals(-1L, store.getUnmeteredLastSeen());

    runJobOn(ConnectivityManager.TYPE_WIFI);

    assertTrue(store.getUnmeteredLastSeen() > 0);
    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Looks the rescheduled job up by the connectivity check job id; it must exist or the reads
    // below throw.
    JobInfo job = js.getPendingJob(JobSchedulerId.CONNECTIVITY_CHECK_JOB_ID.jobId());
    // The next run is at least one day away and needs an unmetered network.
    assertEquals(DateUtils.DAY_IN_MILLIS, job.getMinLatencyMillis());
    assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
  }
}
