package com.facebook.oxygen.appmanager.connectivity;

import android.app.job.JobParameters;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.service.OxpJobService;

/**
 * The JobService that {@link ConnectivityCheckJobScheduler} schedules. The job requires an
 * unmetered network, and when it runs while one is active, the time it was seen is recorded.
 */
public class ConnectivityCheckJobSchedulerService extends OxpJobService {

  private final Provider<ConnectivityCheckLogger> logger =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_LOGGER_ID);

  private final Provider<ConnectivityCheckJobScheduler> jobScheduler =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_JOB_SCHEDULER_ID);
  private final Provider<ConnectivityCheckStore> store =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_CHECK_STORE_ID, this);
  private final Provider<ConnectivityManager> connectivityManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, this);
  private final Provider<Clock> clock =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, this);

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Each run reschedules itself a day later, so the job keeps repeating without a periodic
   * JobInfo.
   */
  @Override
  public boolean startWork(JobParameters jobParams) {
    // Log the job
    logger.get().logJobStarted();

    // Save the time in Shared Preferences which will be read by the logging code to collect
    // analytics. We care about the last time an unmetered network was connected.
    NetworkInfo activeNetworkInfo = connectivityManager.get().getActiveNetworkInfo();

    // Only a connected or connecting active network counts. With no active network, the stored
    // timestamp is left unchanged.
    if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {

      // Metered networks are skipped, so the stored value keeps the last time an unmetered network
      // was active.
      if (!connectivityManager.get().isActiveNetworkMetered()) {

        DebugLogger.debug(
            "ConnectivityCheckJobSchedulerService",
            "onStartJob() recorded last time unmetered network was seen: %d",
            clock.get().now());
        // The clock is read again here, so the stored time can differ slightly from the logged
        // one.
        store.get().storeUnmeteredLastSeen(clock.get().now());
      }
    }

    // We then schedule the job entirely again for a periodicity of a day
    jobScheduler.get().scheduleDaily();

    // All the work is done by now.
    return false;
  }

  @Override
  public boolean stopWork(JobParameters jobParams) {
    // The job is not rescheduled when the system stops it.
    return false;
  }
}
