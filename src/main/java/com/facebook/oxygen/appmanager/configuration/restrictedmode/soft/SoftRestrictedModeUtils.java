/*
 * Performs the device-side actions of soft restricted mode: detecting it, toggling the
 * SoftRestrictedMode component, and resetting app data. scheduleReset posts a
 * SoftRestrictedModeDelayedReset to the main looper; about ten seconds later it sets the component
 * state and then calls clearUserData. clearUserData tries ActivityManager's full data wipe first.
 * Only when that call returns false does it fall back to clearing preferences and stored updates
 * and entering restricted mode directly.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag.SoftRestrictedMode;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag.SoftRestrictedModeChecker;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class SoftRestrictedModeUtils {

  /**
   * 10 seconds converted to milliseconds, which is 10,000.
   */
  private static final long DELAY_MS =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private final Provider<Context> context;
  private final Provider<ActivityManager> activityManager;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<PackageManager> packageManager;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<UpdateInfoStore> updateInfoStore;
  private final Provider<SharedPreferences> preferences;
  private InjectionContext injectionContext;

  public static final SoftRestrictedModeUtils create(
      InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SoftRestrictedModeUtils(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SoftRestrictedModeUtils(InjectionContext injector) {
    // The context is created first because every getLazy call below takes it.
    injectionContext = new InjectionContext(0, injector);
    context = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.CONTEXT, injectionContext);
    activityManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ACTIVITY_MANAGER, injectionContext);
    errorReporter = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    packageManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    restrictedModeManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    updateInfoStore = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext);
    preferences = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
  }

  public final boolean isSoftRestrictedMode() {
    // Delegates to SoftRestrictedModeChecker with the injected Context. The result drives the
    // early returns in both the periodic checks and the sync task.
    return SoftRestrictedModeChecker.isEnabled(context.get());
  }

  public final void scheduleReset(boolean softRestricted) {
    // Perform the component change and data deletion about 10 seconds after
    // this method was called.
    final Handler handler = new Handler(Looper.getMainLooper());
    // The main looper means the reset always runs on the main thread, whatever thread calls this
    // method. Each call posts its own runnable, so two calls queue two resets.
    handler.postDelayed(
        new SoftRestrictedModeDelayedReset(this, softRestricted),
        DELAY_MS);
  }

  public final void setComponentEnabled(boolean enabled) {
    final ComponentName component =
        new ComponentName(context.get(), SoftRestrictedMode.class);
    // Sets an explicit enabled or disabled state, never the manifest default. DONT_KILL_APP keeps
    // the process running across the change.
    packageManager.get().setComponentEnabledSetting(
        component,
        enabled
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @SuppressLint("CatchGeneralException")
  public final void clearUserData() {
    try {
      // clearApplicationUserData() is only available from KitKat.
      if (!activityManager.get().clearApplicationUserData()) {
        errorReporter.get().logWarning(
            TAG,
            "Failed to clear data through ActivityManager.");
        // The fallback runs only on a false return. If the call throws, the error is logged in the
        // catch below and no fallback runs.
        clearSoftRestrictedState();
      }
    } catch (Throwable t) {
      errorReporter.get().logError(
          TAG,
          "Exception when clearing data",
          t);
    }
  }

  @SuppressLint("CatchGeneralException")
  private void clearSoftRestrictedState() {
    // Delete shared preferences.
    preferences.get().edit().clear().apply();

    // Delete any stored updates.
    try {
      // Removes each stored update by its id. Any failure is logged as a warning and does not stop
      // the step that enters restricted mode.
      Iterator iterator = updateInfoStore.get().getAll().iterator();
      while (iterator.hasNext()) {
        UpdateInfo updateInfo = (UpdateInfo) iterator.next();
        updateInfoStore.get().remove(updateInfo.getUpdateId());
      }
    } catch (Throwable t) {
      errorReporter.get().logWarning(
          TAG,
          "Unable to delete updates.");
    }

    // Enter restricted mode.
    restrictedModeManager.get().enterRestrictedMode();
  }

  /**
   * Declared last, but as a static constant it is still available to the methods above.
   */
  private static final String TAG = "SoftRestrictedModeUtils";
}
