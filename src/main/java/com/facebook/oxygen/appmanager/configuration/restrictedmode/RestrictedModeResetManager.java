/*
 * Acts on the stored reset decision by putting the device into restricted mode once every
 * condition allows it. Periodic runs and changes to the kill-switch gatekeeper both call tryReset.
 * tryReset checks, in order, the gatekeeper, whether a decision exists, its shouldReset flag, any
 * prior reset time, and whether the app is in use, and it stores a reason for whichever check
 * stops it. Only the final step enters restricted mode.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Class responsible for setting the device automatically into the restricted mode if
 * RestrictedModeResetDetector set it for.
 */
public class RestrictedModeResetManager implements PeriodicWorkTask, GatekeeperStore {

  // If the app is in use, postpone the reset at most this many times
  public static final int MAX_SKIPPED_COUNT_FOR_RESTRICT_MODE = 3;
  private static final String TAG = "RestrictedModeResetManager";
  private final Provider<RestrictedModeResetDetector> resetDetector;
  private final Provider<RestrictedModeResetStore> resetStore;
  private final Provider<Context> context;
  private final Provider<FeatureFlags> gatekeepers;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<ProcessImportanceResolver> appUsageTracker;
  private InjectionContext injectionContext;

  public static final RestrictedModeResetManager getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RestrictedModeResetManager(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeResetManager(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    this.resetDetector =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_DETECTOR, injectionContext);
    this.resetStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    this.gatekeepers = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    this.restrictedModeManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    this.appUsageTracker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_IMPORTANCE_RESOLVER, injectionContext);
  }

  @Override
  public void run() {
    DebugLogger.debug(TAG, "onPeriodicWorkBatteryBound");
    tryReset();
  }

  @Override
  public void onGatekeepersChanged(Set<String> gatekeepers) {
    // Other gatekeeper changes are ignored; only a change to the kill switch triggers an immediate
    // attempt.
    if (gatekeepers.contains(RestrictedModeFlagsProvider.KILL_SWITCH_GK)) {
      DebugLogger.debug(TAG, "onGatekeeperChanged");
      tryReset();
    }
  }

  void tryReset() {
    if (!gatekeepers.get().isEnabled(RestrictedModeFlagsProvider.KILL_SWITCH_GK)) {
      DebugLogger.debug(TAG, "Gatekeeper is not enabled for this device.");
      resetStore.get().setSkippedReason("GK disabled");
      return;
    }

    // The gatekeeper is checked first, so a disabled device never triggers detection or changes
    // the skip count.
    RestrictedModeResetDetector.ResetDecision decision = resetStore.get().loadDecision();
    if (decision == null) {
      // Decision wasn't made for this device yet. Try to make decision again.
      DebugLogger.debug(TAG, "Reset decision wasn't made.");
      // Detection may save a decision, but this attempt still ends here; a later run or gatekeeper
      // change acts on that decision.
      resetDetector.get().detectReset();
      resetStore.get().setSkippedReason("Decision wasn't made");
      return;
    }

    if (!decision.shouldReset) {
      DebugLogger.debug(TAG, "Reset decision = shouldn't reset. Descriptions: %s", decision.descriptions);
      resetStore.get().setSkippedReason("Shouldn't reset");
      return;
    }

    // Refuses the reset when a reset time is stored alongside a decision whose shouldReset is
    // still true.
    if (decision.lastResetTime != 0) {
      DebugLogger.debug(TAG, "Reset happened before. Last reset time = %d", decision.lastResetTime);
      resetStore.get().setSkippedReason("Reset happened");
      return;
    }

    // Postpone while this app is in use.
    if (appUsageTracker.get().getImportance(context.get().getPackageName()) <=
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        && resetStore.get().getSkippedCount() < MAX_SKIPPED_COUNT_FOR_RESTRICT_MODE) {
      DebugLogger.debug(TAG, "App in use, will try to reset restricted mode next time.");
      resetStore.get().setSkippedReason("App in use");
      resetStore.get().incrementSkippedCount();
      return;
    }

    // Reaching here means the gatekeeper is on, a stored decision allows the reset, no reset time
    // is stored, and the app is either not visible or has already been skipped three times.
    restrictedModeManager.get().enterRestrictedMode();
  }

  @Override
  public String getName() {
    return TAG;
  }
}
