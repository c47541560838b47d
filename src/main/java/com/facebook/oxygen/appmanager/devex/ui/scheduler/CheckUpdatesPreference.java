/*
 * Shows a checkbox for the auto update flag whose summary counts down to the next update check and
 * states the interval. refreshSummary builds that text from shared preferences, the
 * SchedulerStateStore and the clock. A handler runnable repeats it every ten seconds, and a shared
 * preferences listener repeats it when a tracked key changes. Tracking starts when the preference
 * is attached to an activity and stops at that activity's ON_DESTROY, so the context must be a
 * LifecycleOwner.
 */
package com.facebook.oxygen.appmanager.devex.ui.scheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

/**
 * A preference enabling/disabling auto update, and showing when the next update is due and how
 * often updates happen.
 */
public class CheckUpdatesPreference extends CheckBoxPreference {
  /**
   * A change to any of these keys triggers an immediate refreshSummary through
   * PreferenceChangeListener.
   */
  private static final ImmutableSet<String> TRACKED_KEYS =
      ImmutableSet.of(
          "/oxygen/app_manager/debug/enable_autoupdate",
          "/oxygen/app_manager/scheduler/last_checked",
          "/oxygen/app_manager/scheduler/update_interval",
          "/oxygen/app_manager/scheduler/failure_count");

  private View rootView;

  /**
   * Supplies the interval in minutes used when no update interval is stored.
   */
  private javax.inject.Provider<Integer> intervalProvider;
  private Provider<Clock> clock;
  private Provider<Handler> handler;

  private Provider<SchedulerStateStore> jobState;
  private Provider<SharedPreferences> sharedPreferences;

  private final RefreshRunnable refreshTask = new RefreshRunnable();
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
   * with no strong reference could be collected and stop firing.
   */
  final PreferenceChangeListener preferenceListener = new PreferenceChangeListener();

  public CheckUpdatesPreference(Context context) {
    super(context);

    sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
    handler = InjectorRegistry.getLazy(BindingIds.BindingKeys.uiHandler, context);
    jobState = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_STATE_STORE, context);
    clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, context);
    intervalProvider = new UpdateIntervalProvider(this, context);

    setTitle("Check Updates");
    // The key and true default match the key and default that refreshSummary reads.
    setKey("/oxygen/app_manager/debug/enable_autoupdate");
    setDefaultValue(true);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    rootView = super.onCreateView(parent);

    return rootView;
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();

    startTracking();
  }

  /**
   * The superclass is not called, so the checkbox never toggles by itself: a checked box first
   * asks for confirmation, while an unchecked box is turned on at once.
   */
  @Override
  protected void onClick() {
    if (isChecked()) {
      showDisableConfirmation();
    } else {
      uncheckAndRefresh();
    }
  }

  private void showDisableConfirmation() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
    alertDialog.setMessage("Auto updates will be disabled.");
    alertDialog.setPositiveButton("Confirm", new AutoUpdateConfirmListener(this));
    alertDialog.setNegativeButton("Cancel", new AutoUpdateCancelListener(this));
    alertDialog.show();
  }

  /**
   * Flips the checked state rather than always clearing it: reached from the dialog it clears the
   * box, from onClick it sets it.
   */
  final void uncheckAndRefresh() {
    setChecked(!isChecked());
    refreshSummary();
  }

  final void refreshSummary() {
    boolean autoUpdateEnabled =
        sharedPreferences.get().getBoolean("/oxygen/app_manager/debug/enable_autoupdate", true);
    String summary;

    if (autoUpdateEnabled) {
      // Example: a stored 5400000 ms gives 90 minutes, 1 hour and 0 seconds, shown as 01:30:00;
      // with nothing stored, an injected 60 minutes gives 3600000 ms.
      long updateInterval =
          sharedPreferences
              .get()
              .getLong(
                  "/oxygen/app_manager/scheduler/update_interval",
                  (int) intervalProvider.get() * 60000L);
      long updateIntervalMinutes = updateInterval / 60000L;
      long updateIntervalHours = updateIntervalMinutes / 60;
      long updateIntervalSeconds = (updateInterval / 1000) % 60;

      // The remaining time uses the store's interval, not the preference read above, and is
      // clamped at zero once overdue. Example: interval 3600000 ms with 3000000 ms elapsed leaves
      // 600000 ms, shown as 00:10:00.
      long lastChecked = clock.get().now() - jobState.get().getLastChecked();
      long remainingMs = Math.max(0L, jobState.get().getUpdateInterval() - lastChecked);
      long remainingMinutes = TimeUnit.MINUTES.convert(remainingMs, TimeUnit.MILLISECONDS);

      long remainingHours = remainingMinutes / 60;
      long remainingMinutesDisplay = remainingMinutes % 60;
      long remainingSeconds = (remainingMs / 1000) % 60;

      summary =
          StringUtils.format(
              "Next update in %02d:%02d:%02d.\nUpdates happen every %02d:%02d:%02d.\nNote: JobScheduler has invisible 15 min rate limit",
              remainingHours,
              remainingMinutesDisplay,
              remainingSeconds,
              updateIntervalHours,
              updateIntervalMinutes % 60,
              updateIntervalSeconds);
    } else {
      summary = "Auto updates disabled";
    }

    setSummary(summary);
    // Resyncs the checkbox to the stored flag, which the Cancel path relies on to leave the box as
    // it was.
    setChecked(autoUpdateEnabled);

  }

  /**
   * Posts the first refresh at once and registers the listener; the observer undoes both at
   * ON_DESTROY so neither the handler chain nor the listener outlives the activity. The cast
   * throws ClassCastException if the context is not a LifecycleOwner.
   */
  private void startTracking() {
    scheduleRefresh();
    sharedPreferences.get().registerOnSharedPreferenceChangeListener(preferenceListener);

    ((LifecycleOwner) getContext())
        .getLifecycle()
        .addObserver(
            new LifecycleObserver() {
              @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
              void stopTracking() {
                cancelRefresh();
                sharedPreferences.get().unregisterOnSharedPreferenceChangeListener(
                    preferenceListener);
              }
            });
  }

  /**
   * Removing any pending post first keeps a single refresh chain running even if tracking starts
   * more than once.
   */
  private void scheduleRefresh() {
    cancelRefresh();
    handler.get().post(refreshTask);
  }

  final void cancelRefresh() {
    handler.get().removeCallbacks(refreshTask);
  }

  /**
   * Reposts itself every 10 seconds, so the chain runs until cancelRefresh removes it.
   */
  private class RefreshRunnable implements Runnable {
    @Override
    public void run() {
      refreshSummary();
      handler.get().postDelayed(this, 10 * 1000);
    }
  }

  class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private PreferenceChangeListener() {}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key) {
      // Keys outside TRACKED_KEYS are ignored, so unrelated preference writes cause no refresh.
      if (TRACKED_KEYS.contains(key)) {
        refreshSummary();
      }
    }
  }
}
