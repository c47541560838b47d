package com.facebook.oxygen.appmanager.shortcut.exp;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.common.prefs.SharedPreferencesProvider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;

import java.util.concurrent.TimeUnit;

/**
 * The home-screen shortcut A/B test. A device in the experiment's "test" group turns on shortcut
 * creation for stubs (the preference ShortcutCreationService reads) for the length of the
 * experiment. A job checks once a day whether the experiment has run out; when it has, shortcut
 * creation goes back off. The end time is kept in the preferences, so after a reboot (which drops
 * the job) the experiment is either scheduled again or ended.
 */
public class ShortcutExperimentManager {
  static final String EXPERIMENT = "appmanager_shortcut_ab_test";
  static final String TEST_GROUP = "test";
  static final String CREATE_SHORTCUTS_KEY = "/oxygen/app_manager/shortcut/create_shortcuts_play";
  static final String END_TIME_KEY = "/oxygen/app_manager/shortcut/exp/end_time";
  static final long DURATION_MS = TimeUnit.DAYS.toMillis(14);
  static final long CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
  static final int JOB_ID = 6100;
  /** Stored as the end time once the experiment has ended, so it never starts again. */
  private static final long ENDED = -1;

  private final Context context;
  private final SharedPreferences preferences;
  private final QuickExperimentProvider experiments;
  private final Clock clock;

  public static ShortcutExperimentManager getInstance(InjectionContext injector) {
    return new ShortcutExperimentManager(
        (Context) InjectorRegistry.getInstance(BindingKeys.CONTEXT, injector),
        SharedPreferencesProvider.get(injector),
        (QuickExperimentProvider)
            InjectorRegistry.getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector),
        (Clock) InjectorRegistry.getInstance(BindingKeys.CLOCK, injector));
  }

  ShortcutExperimentManager(
      Context context,
      SharedPreferences preferences,
      QuickExperimentProvider experiments,
      Clock clock) {
    this.context = context;
    this.preferences = preferences;
    this.experiments = experiments;
    this.clock = clock;
  }

  /** Starts the experiment on a test-group device that has not run it; schedules the next check. */
  public void scheduleNext() {
    long endTime = preferences.getLong(END_TIME_KEY, 0);
    if (endTime == ENDED) {
      return;
    }
    long now = clock.now();
    if (endTime == 0) {
      if (!TEST_GROUP.equals(experiments.getValue(Authority.EFFECTIVE, EXPERIMENT))) {
        DebugLogger.debug("ShortcutExperimentManager", "scheduleNext(): not in the test group");
        return;
      }
      endTime = now + DURATION_MS;
      preferences.edit()
          .putLong(END_TIME_KEY, endTime)
          .putBoolean(CREATE_SHORTCUTS_KEY, true)
          .commit();
    }
    long delay = Math.max(0, Math.min(CHECK_INTERVAL_MS, endTime - now));
    getJobScheduler().schedule(
        new JobInfo.Builder(JOB_ID, new ComponentName(context, ShortcutExperimentJobService.class))
            .setMinimumLatency(delay)
            .build());
  }

  /** Ends the experiment once its time is up, else schedules the next check. */
  public void runScheduledJob() {
    long endTime = preferences.getLong(END_TIME_KEY, 0);
    if (endTime > 0 && clock.now() >= endTime) {
      handleExperimentEnded();
    } else {
      scheduleNext();
    }
  }

  /** Turns shortcut creation off for good and drops the scheduled check. */
  public void handleExperimentEnded() {
    preferences.edit()
        .putLong(END_TIME_KEY, ENDED)
        .putBoolean(CREATE_SHORTCUTS_KEY, false)
        .commit();
    getJobScheduler().cancel(JOB_ID);
  }

  /** After a boot: ends an experiment that ran out meanwhile, or schedules the check again. */
  public void handleForceWakeup() {
    runScheduledJob();
  }

  private JobScheduler getJobScheduler() {
    return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }
}
