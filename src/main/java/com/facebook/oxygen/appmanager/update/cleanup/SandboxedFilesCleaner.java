/*
 * Periodic task that deletes files in the app's "sandbox" directory that no stored update still
 * points to. When the update experiment gate is enabled, it lists the directory, drops from that
 * set every sandboxed path recorded in the update store, and deletes what remains, logging a
 * sampled cleanup event per deleted entry. Dependencies are lazy providers resolved on first use
 * inside run.
 */
package com.facebook.oxygen.appmanager.update.cleanup;

import android.content.Context;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadAnalytics;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.experiment.UpdateExperimentGate;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class SandboxedFilesCleaner implements PeriodicWorkTask {
  private final Provider<Context> context;
  private final Provider<UpdateInfoStore> updateRepository;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<UpdateExperimentGate> settings;
  private InjectionContext injectionContext;

  public static final SandboxedFilesCleaner createInstance(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SandboxedFilesCleaner(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SandboxedFilesCleaner(InjectionContext injector) {
    // injectionContext is not yet assigned when the providers are requested.
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.updateRepository = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE);
    this.analyticsLogger =
        InjectorRegistry.getLazy(
            BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    this.settings =
        InjectorRegistry.getLazy(
            BindingIds.BindingKeys.UPDATE_EXPERIMENT_GATE_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void run() {
    DebugLogger.debug(TAG, "onPeriodicWorkBatteryBound()");
    deleteUnclaimedFiles();
  }

  private void deleteUnclaimedFiles() {
    // The gate is checked first, so with the experiment off the directory is never read and the
    // store is never queried.
    if (!settings.get().isUpdateExperimentEnabled()) {
      // Update module feature is not enabled
      return;
    }

    File dir = new File(context.get().getFilesDir(), "sandbox");
    // A missing sandbox path, or a plain file at that path, ends the run without deleting
    // anything.
    if (!dir.isDirectory()) {
      return;
    }

    // Starts with every entry in the directory, subdirectories included, as a deletion candidate;
    // each stored update then removes its own path from the set.
    Set<File> unclaimed = Sets.newHashSet(dir.listFiles());
    Iterator<UpdateInfo> it = updateRepository.get().getAll().iterator();
    while (it.hasNext()) {
      UpdateInfo state = it.next();
      // Paths are matched through File.equals, which compares path strings, so a stored path only
      // protects a file when it has the same form as the listed entry (same parent path and name).
      String sandboxed = state.getSnapshot().getSandboxedLocalFile(null);
      if (sandboxed != null) {
        unclaimed.remove(new File(sandboxed));
      }
    }
    for (File file : unclaimed) {
      DebugLogger.debug(TAG, "Removing unclaimed file in sandbox: %s", file);
      // The event is logged whether or not delete() succeeds, with the absolute path of the entry.
      file.delete();
      EventBuilder event = analyticsLogger.get().log(DownloadAnalytics.cleanupLogger);
      if (event.isSampled()) {
        event.addParam("cleaner_name", "sandboxed_file_cleaner");
        event.addParam("file_path", file.getAbsolutePath());
        event.log();
      }
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Serves both as the debug log tag and as the task name returned by getName.
   */
  private static final String TAG = "SandboxedFilesCleaner";
}
