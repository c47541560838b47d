/*
 * Tracks whether the app is in restricted mode, using one private file as both the flag and a log.
 * The mode is unrestricted when the file exists and restricted when it is missing. The controller
 * reads the file once, caches the result and updates the cache whenever it changes the file.
 * Leaving restricted mode creates the file and appends a timestamped line per request. Entering it
 * deletes the file, clears the exit preferences, notifies listeners through RestrictedModeManager
 * and kills the process. run() installs the controller as the delegate of RestrictedModeState.
 */
package com.facebook.oxygen.common.restrictedmode.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controller for restricted mode.
 */
public class RestrictedModeControllerImpl implements Initializer, RestrictedModeController {

  private final Provider<RestrictedModeManager> managerProvider;
  private final Provider<ErrorLogger> errorLoggerProvider;
  private final Provider<RestrictedModeEventReporter> eventReporterProvider;
  private final Provider<SharedPreferences> prefsProvider;
  private final Provider<Context> contextProvider;
  private final File modeFile;
  /**
   * Guards restricted: until true, restricted holds only the default and must not be read
   * directly.
   */
  private boolean stateLoaded;
  /**
   * Starts as true so an unloaded state is treated as restricted. isRestricted() replaces it on
   * first call.
   */
  private boolean restricted;
  private InjectionContext injectorHolder;

  private static volatile RestrictedModeControllerImpl instance;

  public static final RestrictedModeControllerImpl getInstance(InjectionContext context) {
    return (RestrictedModeControllerImpl) InjectorRegistry.getInstance(
        RestrictedModuleBase.RestrictedModeIds.CONTROLLER_ID, context, null);
  }

  /**
   * Double-checked singleton. The volatile field lets callers skip the lock once set. If obtain
   * returns null, nothing is built and the current instance, possibly null, is returned. Both
   * finally blocks ensure the injector scope is exited and the pooled context is released even if
   * the constructor throws.
   */
  public static final RestrictedModeControllerImpl create(InjectionContext context, Object unused) {
    if (instance == null) {
      synchronized (RestrictedModeControllerImpl.class) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, context);
        if (pooledInjectionContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new RestrictedModeControllerImpl(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public RestrictedModeControllerImpl(
      InjectionContext context) {
    this.managerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER, injectorHolder);
    this.errorLoggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectorHolder);
    this.eventReporterProvider = InjectorRegistry.getProvider(RestrictedModuleBase.RestrictedModeIds.EVENT_REPORTER_ID, injectorHolder);
    this.prefsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectorHolder);
    this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectorHolder);
    this.stateLoaded = false;
    this.restricted = true;
    this.injectorHolder = new InjectionContext(0, context);
    this.modeFile = getModeFile(contextProvider.get());
  }

  /**
   * Context.getDir creates the private "restricted_mode" directory if needed. The instance
   * controller and FileBackedDelegate share this path, so they agree on the mode.
   */
  static File getModeFile(Context context) {
    File baseDir = context.getDir("restricted_mode", Context.MODE_PRIVATE);
    return new File(baseDir, "unrestricted.mode");
  }

  @Override
  public void run() {
    RestrictedModeState.setDelegate(new ControllerDelegate(this, this));
  }

  @Override
  public synchronized boolean isRestricted() {
    if (!stateLoaded) {
      // Missing file means restricted, so a fresh install starts restricted until exitUnrestricted
      // creates the file.
      restricted = !modeFile.exists();
      stateLoaded = true;
    }
    return restricted;
  }

  @Override
  public boolean isExitAllowed() {
    return !isRestricted() && prefsProvider.get().getBoolean("/oxygen/app_manager/restricted_mode/exit_by_user", false);
  }

  @Override
  public void enterRestrictedMode() {
    // Nothing happens if already restricted. The check runs outside the lock and the file change
    // inside it.
    if (!isRestricted()) {
      synchronized (this) {
        modeFile.delete();
        // If the delete fails, a warning is logged and the method returns early. The cached state
        // stays unrestricted and listeners are not notified.
        if (!modeFile.exists()) {
          restricted = true;
          stateLoaded = true;
        } else {
          errorLoggerProvider.get().logWarning(
              "RestrictedModeImpl_FILE_NOT_REMOVED",
              "Failed to remove the file.");
          return;
        }
      }

      // commit writes synchronously, so the cleared exit keys are stored before the process is
      // killed below. Clearing exit_time lets the next MODE_DISABLED record its exit details
      // again.
      prefsProvider.get().edit()
          .remove("/oxygen/app_manager/restricted_mode/exit_by_user")
          .remove("/oxygen/app_manager/restricted_mode/exit_subsystem")
          .remove("/oxygen/app_manager/restricted_mode/exit_reason")
          .remove("/oxygen/app_manager/restricted_mode/exit_time")
          .commit();

      managerProvider.get().notifyListeners(this, RestrictedModeChangeType.MODE_ENABLED);

      // Kill the app process.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void exitUnrestricted(UnrestrictedExitMode mode, String subsystem, String reason) {
    // An IOException from creating the file or writing the log is only logged. Any in-memory state
    // change made before the failure remains.
    try {
      doExitUnrestricted(mode, subsystem, reason);
    } catch (IOException e) {
      errorLoggerProvider.get().logWarning("RestrictedModeImpl_LEAVE_RESTRICTED_MODE", "Failed to change mode.");
    }
  }

  private void doExitUnrestricted(UnrestrictedExitMode mode, String subsystem, String reason)
      throws IOException {
    RestrictedModeChangeType changeType = RestrictedModeChangeType.NONE;
    // isExitAllowed is the left operand, so it always runs and loads the cached state. The
    // synchronized block below can therefore read restricted directly. Example: unrestricted, flag
    // false, USER_INTENT sets the flag and yields LEFT_BY_USER.
    if (!isExitAllowed() && mode == UnrestrictedExitMode.USER_INTENT) {
      prefsProvider.get().edit()
          .putBoolean("/oxygen/app_manager/restricted_mode/exit_by_user", true)
          .apply();
      changeType = RestrictedModeChangeType.LEFT_BY_USER;
    }

    synchronized (this) {
      // Already unrestricted: the file is unchanged, but a LEFT_BY_USER event is still dispatched
      // and the request is logged with its change type, NONE or LEFT_BY_USER.
      if (!restricted) {
        if (changeType != RestrictedModeChangeType.NONE) {
          // No mode change, but the event is still dispatched.
          managerProvider.get().notifyListeners(this, changeType);
        }

        logModeChange(subsystem, reason, changeType);
        return;
      }

      // When restricted, this overrides LEFT_BY_USER. The exit_by_user flag set above still
      // remains.
      changeType = RestrictedModeChangeType.MODE_DISABLED;
      restricted = false;
      stateLoaded = true;
    }

    // createNewFile returns false if the file already exists, so success is checked by exists().
    // On failure the process stays unrestricted in memory, but a later load reads the missing file
    // as restricted.
    modeFile.createNewFile();
    if (!modeFile.exists()) {
      // Failed to create mode file.
      errorLoggerProvider.get().logWarning("RestrictedModeImpl_FILE_NOT_CREATED", modeFile.getAbsolutePath());
    }

    managerProvider.get().notifyListeners(this, changeType);
    logModeChange(subsystem, reason, changeType);
  }

  private void logModeChange(String subsystem, String reason, RestrictedModeChangeType changeType) throws IOException {
    DebugLogger.info("RestrictedModeImpl", "Mode change request (changeType = %s). [%s]: %s", changeType, subsystem, reason);

    // Log everything for subsequent debugging (record the attempt, even if mode didn't change).
    eventReporterProvider.get().logEvent(subsystem, reason, changeType);

    // length() returns 0 for a missing file. Above 1048576 bytes (1 MiB) the file entry is
    // skipped, but the reporter call above has already recorded the event.
    long size = modeFile.length();
    if (size > 1048576L) {
      DebugLogger.warn("RestrictedModeImpl", "Restricted mode file is too big. Log entry is dropped.");
      return;
    }

    FileWriter writer = new FileWriter(modeFile, true);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    Date now = new Date();
    String date = sdf.format(now);
    // Produces a line of the form "<timestamp>: [subsystem, changeType = MODE_DISABLED] reason"
    // with a US-locale numeric timestamp.
    String s = String.format(Locale.US, "%s: [%s, changeType = %s] %s\n", date, subsystem, changeType, reason);

    try {
      writer.write(s);
    } finally {
      writer.close();
    }

    // Only the first MODE_DISABLED since the exit keys were last cleared stores subsystem, reason
    // and time. Later exits keep the original values while exit_time is present.
    if (changeType == RestrictedModeChangeType.MODE_DISABLED &&
        !prefsProvider.get().contains("/oxygen/app_manager/restricted_mode/exit_time")) {
      prefsProvider.get().edit()
          .putString("/oxygen/app_manager/restricted_mode/exit_subsystem", subsystem)
          .putString("/oxygen/app_manager/restricted_mode/exit_reason", reason)
          .putLong("/oxygen/app_manager/restricted_mode/exit_time", now.getTime())
          .apply();
    }
  }

  @Override
  public void reportRestrictedEvent(String component, String reason) {
    DebugLogger.debug("RestrictedModeImpl", "Restricted: [%s] %s", component, reason);
  }

  /**
   * Delegate that needs no injected controller. It checks the file on every call without caching,
   * so it sees file changes made by any code.
   */
  public static class FileBackedDelegate implements RestrictedModeState.RestrictedModeDelegate {

    @Override
    public boolean isRestricted(Context context) {
      return !getModeFile(context).exists();
    }

    @Override
    public void logRestricted(Context context, String component, String reason) {
      DebugLogger.debug("RestrictedModeImpl", "Restricted: [%s] %s", component, reason);
    }
  }
}
