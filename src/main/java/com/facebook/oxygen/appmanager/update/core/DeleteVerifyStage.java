/*
 * Checks a delete request before it runs, in a fixed order: scope and installer, then whether the
 * package is installed, its version and its splits, then whether it is enabled. Each check ends
 * verification early by throwing a private exception that marks the result as success or failure.
 * execute turns that exception into markComplete or markFailed. Only when every check returns
 * normally does it call runNext, which moves on to the stage given by getNextStage. One shared
 * instance is created lazily by getInstance.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.core.stage.Stage;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class verifies a delete request before it is carried out.
 *
 * <p>Only module scope requests using the PROVIDER_V2 installer are supported. If the package is
 * not installed, or the split check finds nothing left to delete, we consider the delete request
 * successful. An older installed version or a disabled package fails the request.
 *
 * <p>Otherwise, proceed to {@link DeleteStage}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DeleteVerifyStage extends Stage {
  /**
   * volatile lets the unlocked null check in getInstance see only a fully constructed instance.
   */
  private static volatile DeleteVerifyStage instance;

  private InjectionContext injector;

  // Lazily creates the single instance within the injector's scope.
  public static final DeleteVerifyStage getInstance(
      InjectionContext parentInjector, Object ignored) {
    if (instance == null) {
      synchronized (DeleteVerifyStage.class) {
        // If obtain returns null, nothing is built and the method returns the current value of
        // instance, which may still be null.
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, parentInjector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = parentInjector.getApplicationInjector();
            instance =
                new DeleteVerifyStage(
                    applicationInjector,
                    ContextProviders.getApplicationContext(applicationInjector));
          } finally {
            // Runs in finally so the pooled scope is released even when the constructor throws.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public DeleteVerifyStage(InjectionContext unused, Context context) {
    super(context, UpdateInfoContract.UpdateState.VERIFYING);
    injector = new InjectionContext(3, unused);
  }

  @Override
  protected Stage getNextStage(UpdateInfo updateInfo) {
    return (DeleteStage)
        ServiceLocator.getInstance(0, BindingIds.BindingKeys.DELETE_STAGE, injector);
  }

  @Override
  protected void execute(UpdateInfo updateInfo) {
    // The order matters: unsupported flows fail before the package manager is queried, and an
    // uninstalled package or one with no splits left finishes as success without its enabled state
    // being checked.
    try {
      checkScope(updateInfo);
      checkPackageInstalled(updateInfo);
      checkPackageEnabled(updateInfo);
    } catch (DeleteVerifyEarlyBreakException ex) {
      DebugLogger.debug(
          TAG,
          ex,
          "Verification early break: %s",
          ex.isSuccessful ? "success" : "failure");
      if (ex.isSuccessful) {
        markComplete(updateInfo);
      } else {
        DebugLogger.debug(
            TAG,
            ex,
            "Verification failed: %s, %s",
            ex.category,
            ex.description);
        // Shown failure breaks always set a category, and String.valueOf turns any null into the
        // text "null" rather than passing null on.
        markFailed(
            updateInfo,
                String.valueOf(ex.category),
                String.valueOf(ex.description));
      }
      // Returning here keeps a request that was already completed or failed from reaching runNext.
      return;
    }

    runNext(updateInfo);
  }

  @SuppressLint("CheckSerializableClass")
  private static class DeleteVerifyEarlyBreakException extends Exception {
    public final boolean isSuccessful;
    public final String category;
    public final String description;

    private DeleteVerifyEarlyBreakException(
        boolean isSuccessful, String category, String description) {
      this.isSuccessful = isSuccessful;
      this.category = category;
      this.description = description;
    }

    /**
     * A success break carries null category and description; execute reads them only on the
     * failure path.
     */
    public static DeleteVerifyEarlyBreakException createSuccessBreak() {
      return new DeleteVerifyEarlyBreakException(true, null, null);
    }

    public static DeleteVerifyEarlyBreakException createFailureBreak(
        String category, String description) {
      return new DeleteVerifyEarlyBreakException(false, category, description);
    }
  }

  private static void checkScope(UpdateInfo updateInfo) throws DeleteVerifyEarlyBreakException {
    final UpdateInfoContract.Scope scope = UpdateInstallerManager.getScope(updateInfo);
    if (scope != UpdateInfoContract.Scope.MODULE) {
      // only module scope deletion is supported
      throw DeleteVerifyEarlyBreakException.createFailureBreak(
          "STAGE_UNSUPPORTED_FLOW",
          StringUtils.format(
              "Verify failed: only module scope deletion supported (%s)", scope.name()));
    }

    UpdateInfo.UpdateInfoSnapshot cursorRow = updateInfo.getSnapshot();

    // installerApi may come back null. The message below then prints null instead of calling
    // name().
    UpdateInfoContract.UseInstallerApi installerApi = cursorRow.getInstallerApi(null);
    if (installerApi != UpdateInfoContract.UseInstallerApi.PROVIDER_V2) {
      throw DeleteVerifyEarlyBreakException.createFailureBreak(
          "STAGE_UNSUPPORTED_INSTALLER",
          StringUtils.format(
              "Verify failed: unsupported installer api: %s",
              (installerApi != null ? installerApi.name() : null)));
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void checkPackageInstalled(UpdateInfo updateInfo)
      throws DeleteVerifyEarlyBreakException {
    PackageInfo packageInfo;
    final PackageManager packageManager =
        (PackageManager)
            ServiceLocator.getInstance(1, BindingIds.BindingKeys.PACKAGE_MANAGER, injector);

    try {
      packageInfo = packageManager.getPackageInfo(updateInfo.getPackageName(), 128);
    } catch (PackageManager.NameNotFoundException ex) {
      // not installed. good.
      throw DeleteVerifyEarlyBreakException.createSuccessBreak();
    }

    // Only a lower installed version fails. For example, revision 120 with versionCode 100 fails,
    // while versionCode 120 or 130 passes on to the split check.
    if (updateInfo.getRevision() > packageInfo.versionCode) {
      // the installed version is older than the expected one
      throw DeleteVerifyEarlyBreakException.createFailureBreak(
          "STAGE_OLDER_PACKAGE_INSTALLED",
          StringUtils.format(
              "Verify failed: older version is installed (installed=%d, expected=%d)",
              packageInfo.versionCode, updateInfo.getRevision()));
    }

    // A package with null or empty splitNames has no splits left to remove, so the delete counts
    // as successful.
    if ((packageInfo.splitNames != null) && (0 != packageInfo.splitNames.length)) {
      Set<String> installedSplits = new HashSet<>(Arrays.asList(packageInfo.splitNames));
      // The intersection holds the requested names that are still installed. Requested {a, b} with
      // installed {c} gives an empty set and success; installed {b, c} gives {b}, so the check
      // goes on.
      Set<String> missingSplits =
          Sets.intersection(
              UpdateQueryManager.getPackageNames(updateInfo), installedSplits);
      if ((missingSplits == null) || missingSplits.isEmpty()) {
        // all splits are successfully deleted
        throw DeleteVerifyEarlyBreakException.createSuccessBreak();
      }
    } else {
      // no splits are installed for the package
      throw DeleteVerifyEarlyBreakException.createSuccessBreak();
    }
  }

  private void checkPackageEnabled(UpdateInfo updateInfo)
      throws DeleteVerifyEarlyBreakException {
    boolean isPackageDisabled =
        ((UpdateManagerUtils)
                ServiceLocator.getInstance(
                    2, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
            .isPackageDisabled(updateInfo.getPackageName());

    // Reached only when some requested splits are still installed; a disabled package then fails
    // the request.
    if (isPackageDisabled) {
      throw DeleteVerifyEarlyBreakException.createFailureBreak(
              "STAGE_PACKAGE_DISABLED",
              StringUtils.format(
                      "Verify failed: package %s disabled",
                      updateInfo.getPackageName()));
    }
  }

  private static final Class<?> TAG = DeleteVerifyStage.class;
}
