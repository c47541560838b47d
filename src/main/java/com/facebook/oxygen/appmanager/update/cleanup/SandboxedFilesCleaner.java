package com.facebook.oxygen.appmanager.update.cleanup;

import android.content.Context;

import com.facebook.analytics2.logger.AnalyticsEvent;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.GlobalProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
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

/**
 * Periodic task that deletes every file in the "sandbox" directory under getFilesDir() that no
 * stored UpdateInfo names as its sandboxed local file.
 */
public class SandboxedFilesCleaner implements PeriodicWorkTask {
  private final Provider<Context> context;
  private final Provider<UpdateInfoStore> updateRepository;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<UpdateExperimentGate> settings;
  private InjectionContext injectionContext;

  /**
   * The scope is exited in finally, so a throwing constructor cannot leave the injector scope
   * entered for the next caller.
   */
  public static final SandboxedFilesCleaner createInstance(InjectorLike injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SandboxedFilesCleaner(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SandboxedFilesCleaner(InjectorLike injector) {
    // injectionContext is not yet assigned when the providers are requested.
    this.context = InjectorRegistry.lazyProvider(BindingIds.BindingKeys.CONTEXT_ID, injectionContext);
    this.updateRepository = GlobalProviders.lazyProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE_ID);
    this.analyticsLogger =
        InjectorRegistry.lazyProvider(
            BindingIds.BindingKeys.OXYGEN_ANALYTICS_LOGGER_ID, injectionContext);
    this.settings =
        InjectorRegistry.lazyProvider(
            BindingIds.BindingKeys.UPDATE_EXPERIMENT_GATE_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void execute() {
    DebugLogger.log(TAG, "onPeriodicWorkBatteryBound()");
    deleteUnclaimedFiles();
  }

  private void deleteUnclaimedFiles() {
    // While the experiment gate is off, nothing is deleted, whatever the directory holds.
    if (!settings.get().isUpdateExperimentEnabled()) {
      // Update module feature is not enabled
      return;
    }

    File dir = new File(context.get().getFilesDir(), "sandbox");
    if (!dir.isDirectory()) {
      return;
    }

    // The directory is listed before the store is read. Only files present at listing time are
    // candidates, and any not claimed by then are deleted.
    Set<File> unclaimed = Sets.newHashSet(dir.listFiles());
    Iterator<UpdateInfo> it = updateRepository.get().getAll().iterator();
    while (it.hasNext()) {
      UpdateInfo state = it.next();
      // Matching uses File equality, which compares path strings. A stored path spelled
      // differently from the listed one (directory plus name) does not protect its file.
      String sandboxed = state.getSnapshot().getSandboxedLocalFile(null);
      if (sandboxed != null) {
        unclaimed.remove(new File(sandboxed));
      }
    }
    for (File file : unclaimed) {
      DebugLogger.logFormatted(TAG, "Removing unclaimed file in sandbox: %s", file);
      file.delete();
      // One cleanup event per unclaimed file, filled in and sent only when sampled.
      AnalyticsEvent event = analyticsLogger.get().log(DownloadAnalytics.cleanupLogger);
      if (event.isSampled()) {
        event.addString("cleaner_name", "sandboxed_file_cleaner");
        event.addString("file_path", file.getAbsolutePath());
        event.log();
      }
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  private static final String TAG = "SandboxedFilesCleaner";
}
