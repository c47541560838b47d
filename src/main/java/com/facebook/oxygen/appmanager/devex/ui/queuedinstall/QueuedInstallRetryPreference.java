/*
 * Preference whose click releases the install queue lock and whose summary shows the retry
 * interval and how far the next retry is from now. Once attached to an activity, it refreshes the
 * summary through a repeating handler runnable every 10 seconds while the host lifecycle is
 * resumed. It also refreshes whenever one of the two retry keys changes in shared preferences. The
 * host context must be a LifecycleOwner, since registerListeners casts it.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

/**
 * A preference that starts install retries timer and display it's state.
 */
public class QueuedInstallRetryPreference extends Preference {

  /**
   * The set of preference keys that contain information about retries. We listen to changes
   * to these keys to update UI.
   */
  private static final ImmutableSet<String> RETRY_KEYS = ImmutableSet.of(
      "/oxygen/app_manager/queued_install/retry_interval",
      "/oxygen/app_manager/queued_install/retry_timestamp"
  );

  /**
   * Looked up without a context, unlike the three providers the constructor resolves from its
   * context.
   */
  private final Provider<InstallQueueManager> installQueueManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);

  private Provider<Clock> clock;
  Provider<SharedPreferences> sharedPreferences;
  private Provider<Handler> handler;

  private final RetryRunnable retryRunnable = new RetryRunnable();
  /**
   * Kept in a field because SharedPreferences holds registered listeners weakly; a listener
   * without a strong reference could be collected and stop receiving changes.
   */
  final PreferenceChangeListener preferenceListener = new PreferenceChangeListener();

  public QueuedInstallRetryPreference(Context context) {
    super(context);

    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK, context);
    sharedPreferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
    handler = InjectorRegistry.getProvider(BindingIds.BindingKeys.uiHandler, context);

    setTitle("Retry Now");
    setSummary("Attempts to starts queued installs.");
    // Not persistent, so the preference stores no value of its own; the summary is built entirely
    // from the install queue manager.
    setPersistent(false);
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();

    registerListeners();
  }

  @Override
  protected void onClick() {
    super.onClick();

    // Releases the install queue lock, then refreshes the summary at once instead of waiting for
    // the next 10-second tick.
    installQueueManager.get().releaseInstallLock();
    updateSummary();
  }

  /**
   * Updates summary of this preference with information about currently scheduled retry.
   */
  private void updateSummary() {
    // Base summary string with information about retry.
    String baseSummary = StringUtils.format("Retry interval %s",
        formatDuration(installQueueManager.get().getRetryInterval()));

    // Next retry timestamp.
    long retryTimestamp = installQueueManager.get().getRetryTimestamp();
    // Positive means the retry is still ahead and negative that its time has passed; for example,
    // a timestamp of 1,000,000 with now at 940,000 gives 60,000 ms, shown as "Next retry in
    // 00:01:00.".
    long timeToRetry = retryTimestamp - clock.get().now();

    // A stored timestamp of 0 means no retry is scheduled, so timeToRetry is ignored in that case.
    if (retryTimestamp == 0) {
      // Retry is not scheduled.
      setSummary(baseSummary + "\nRetry is not scheduled.");
    } else {
      String scheduleSummary;

      if (timeToRetry > 0) {
        scheduleSummary = StringUtils.format("Next retry in %s", formatDuration(timeToRetry));
      } else if (timeToRetry < 0) {
        scheduleSummary = StringUtils.format("Retry was scheduled to happen %s ago.",
            formatDuration(-timeToRetry));
      } else {
        // When the retry time equals now exactly, the schedule line is empty and the summary ends
        // with a bare newline.
        scheduleSummary = "";
      }

      setSummary(baseSummary + "\n" + scheduleSummary);
    }
  }

  /**
   * Formats a duration in milliseconds as hours, minutes and seconds.
   */
  String formatDuration(long duration) {
    // Example with 3,725,000 ms: 62 whole minutes gives 1 hour and 62 % 60 = 2 minutes, and 3725 %
    // 60 = 5 seconds, so the result is "01:02:05."; each part is truncated, not rounded.
    long minutesPart = TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
    long hoursPart = minutesPart / 60;

    return StringUtils.format("%02d:%02d:%02d.", hoursPart, minutesPart % 60,
        duration / 1000 % 60);
  }

  /**
   * Registers all listeners.
   */
  private void registerListeners() {
    // scheduleRetry cancels before it posts, so calling it here and again from ON_RESUME never
    // leaves two copies of the runnable queued.
    scheduleRetry();
    sharedPreferences.get().registerOnSharedPreferenceChangeListener(preferenceListener);
    ((LifecycleOwner) getContext()).getLifecycle().addObserver(
        new LifecycleEventObserver() {
          @Override
          public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            // Other lifecycle events are ignored; only resume and pause start and stop the refresh
            // loop.
            switch (event) {
              case ON_RESUME:
                scheduleRetry();
                break;

              case ON_PAUSE:
                cancelRetry();
                break;
            }
          }
        });
  }

  /**
   * Schedules summary update task.
   */
  private void scheduleRetry() {
    // Removing pending callbacks first keeps at most one copy of retryRunnable in the handler
    // queue.
    cancelRetry();
    handler.get().post(retryRunnable);
  }

  /**
   * Cancels summary update task.
   */
  final void cancelRetry() {
    handler.get().removeCallbacks(retryRunnable);
  }

  /**
   * A helper runnable that repeatedly updates summary.
   */
  private class RetryRunnable implements Runnable {

    @Override
    public void run() {
      updateSummary();
      // Reposts itself with a 10,000 ms delay, so the loop keeps going until cancelRetry removes
      // it.
      handler.get().postDelayed(this, 10000);
    }
  }

  /**
   * Updates summary if some retry key is updated asynchronously.
   */
  class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences,
        String key) {
      // Changes to keys outside the two retry paths are ignored.
      if (RETRY_KEYS.contains(key)) {
        updateSummary();
      }
    }
  }
}
