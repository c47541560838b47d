/*
 * Answers how important a package's running processes are, on Android's importance scale where
 * lower numbers mean more important. getImportance first checks, through the SDK status collector
 * and the first-party signature checker, that measuring applies at all, and returns
 * Integer.MAX_VALUE otherwise. It then asks the installer's content provider, or the installer
 * service when the provider lacks the feature, and falls back to the local ActivityManager when
 * those fail. Service and ActivityManager lists are reduced to one value by findMinImportance.
 * Calls block and must not run on the main thread.
 */
package com.facebook.oxygen.appmanager.installer;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerService;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Measure process importance
 */
public class ProcessImportanceResolver {
  private final Provider<ActivityManager> activityManager;
  private final Provider<InstallerService> installerClient;
  private final Provider<InstallerClient> providerQuerier;
  private final Provider<PackageManager> packageManager;
  private final Provider<FirstPartyPackageChecker> firstPartyFilter;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<SdkStatusCollector> preloadSdkInfo;
  private final Provider<ThreadEnforcer> uiThreadGuard;
  private InjectionContext __injectionContext;

  public static final ProcessImportanceResolver create(InjectionContext injectorLike, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new ProcessImportanceResolver(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ProcessImportanceResolver(InjectionContext injectorLike) {
    this.activityManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_MANAGER, __injectionContext);
    this.installerClient = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_SERVICE, __injectionContext);
    this.providerQuerier = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_CLIENT, __injectionContext);
    this.packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, __injectionContext);
    this.firstPartyFilter = InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, __injectionContext);
    this.packageEnumerator = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, __injectionContext);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectionContext);
    this.preloadSdkInfo = InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, __injectionContext);
    this.uiThreadGuard = InjectorRegistry.getProvider(BindingIds.BindingKeys.THREAD_ENFORCER, __injectionContext);
    this.__injectionContext = new InjectionContext(0, injectorLike);
  }

  /**
   * @return the minimal importance of the package's running processes, or
   * {@link Integer#MAX_VALUE} when the importance is not measured.
   */
  public int getImportance(String packageName) {
    // The installer service path waits up to five seconds on a future, which is why a main-thread
    // call is rejected here.
    uiThreadGuard.get().assertNotMainThread("Calling from UI thread will deadlock.");

    // Each guard below returns Integer.MAX_VALUE, meaning "not measured", in five cases: no
    // preload SDK, no installer info, an installer that cannot list running apps, an SDK type
    // other than the preload program, or a package whose signature is not first party.
    final PreloadSdkInfo preloadSdkInfo = this.preloadSdkInfo.get().getPreloadSdk();

    if (!preloadSdkInfo.isInstalled) {
      return Integer.MAX_VALUE;
    }

    if ((preloadSdkInfo.installerInfo == null)) {
      return Integer.MAX_VALUE;
    }

    if (!preloadSdkInfo.installerInfo.canGetRunningApps()) {
      return Integer.MAX_VALUE;
    }

    // Only measure process importance for platform preload programs
    if (preloadSdkInfo.sdkType != PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM) {
      return Integer.MAX_VALUE;
    }

    // Only measure process importance for 1p packages
    if (!isFirstPartyPackage(packageName)) {
      return Integer.MAX_VALUE;
    }

    // Otherwise - measure process importance
    if (providerQuerier.get().isFeatureSupported(2)) {
      // The provider path returns the installer's answer directly; the service path gets a process
      // list and computes the minimum here.
      return queryImportanceFromProvider(packageName);
    } else {
      return queryImportanceFromInstaller(packageName);
    }
  }

  private int queryImportanceFromInstaller(String packageName) {
    // The future's Bundle carries a result code and, on success, the running app processes. The
    // wait is capped at 5000 ms, and a timeout or interrupt is logged and leaves response null.
    final ListenableFuture<Bundle> future = installerClient.get()
        .setPreloadsSystemApps();
    Bundle response = null;
    try {
      response = future.get(
          5000L,
          TimeUnit.MILLISECONDS);
    } catch (InterruptedException | TimeoutException e) {
      errorReporter.get().logError("GetRunningAppProcessesUtil_SERVICE_TIMEOUT", e);
      DebugLogger.warn("GetRunningAppProcessesUtil", "Call failed.", e);
    } catch (ExecutionException e) {
      // Execution failures go through reportExecutionFailure, which may silence them; either way
      // response stays null.
      reportExecutionFailure(e);
    }
    List<ActivityManager.RunningAppProcessInfo> runningApps = null;
    if (response != null) {
      final int resultCode = InstallerContract.getResultCode(response);
      // Result code 1 is the only one whose process list is read. Any other code is logged with
      // its stringified name and the bundle's error, and the list stays null.
      switch (resultCode) {
        case 1:
          runningApps = InstallerContract.getRunningAppProcesses(response);
          break;
        default:
          Throwable throwable = InstallerContract.getError(response);
          String errorName = ErrorCodes.stringifyErrorCode(resultCode);
          errorReporter.get().logError(
              "GetRunningAppProcessesUtil_SERVICE_INSTALLER_ERROR",
              "Failed to request apss from installer: " + errorName,
              throwable);
          break;
      }
    }

    // A null list, from any failure above, sends the query to ActivityManager instead.
    if (runningApps == null) {
      // We couldn't reach installer.
      return queryImportanceFromActivityManager(packageName);
    } else if (runningApps.size() == 1 && runningApps.get(0).pid != android.os.Process.myPid()) {
      // A single foreign process is not a usable list; fall back to our local ActivityManager.
      return queryImportanceFromActivityManager(packageName);
    }

    return findMinImportance(runningApps, packageName);
  }

  private int queryImportanceFromProvider(String packageName) {
    try {
      // Any Throwable from the provider, not only checked exceptions, is logged and turned into
      // the ActivityManager fallback.
      return providerQuerier.get().getProcessPriority(packageName);
    } catch (Throwable throwable) {
      errorReporter.get().logError(
          "GetRunningAppProcessesUtil_PROVIDER_INSTALLER_ERROR",
          throwable);
      return queryImportanceFromActivityManager(packageName);
    }
  }

  private int queryImportanceFromActivityManager(String packageName) {
    List<ActivityManager.RunningAppProcessInfo> runningApps =
      activityManager.get().getRunningAppProcesses();

    // A null list from ActivityManager gives Integer.MAX_VALUE, the same value as the not-measured
    // cases. A list without the package gives IMPORTANCE_GONE from findMinImportance.
    if (runningApps == null) {
      return Integer.MAX_VALUE;
    }

    return findMinImportance(runningApps, packageName);
  }

  /**
   * Finds the importance of the most important process for that package.
   * @param appList the list of running processes
   * @param pkgName the package name we are looking for
   * @return the minimal importance of all running processes for that package
   */
  public int findMinImportance(final List<ActivityManager.RunningAppProcessInfo> appList, final String pkgName) {
    if (appList == null) {
      return ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
    }
    // Starting at IMPORTANCE_GONE means a package with no running process returns IMPORTANCE_GONE.
    // For example, processes listing the package with importance 300 and 100 give 100, and a
    // process whose pkgList is null is skipped. pkgName must be non-null, since equals is called
    // on it.
    int matchImportance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
    for (final ActivityManager.RunningAppProcessInfo runningApp : appList) {
      if (runningApp.pkgList == null) {
        continue;
      }
      for (final String pkg : runningApp.pkgList) {
        if (pkgName.equals(pkg) && runningApp.importance < matchImportance) {
          matchImportance = runningApp.importance;
        }
      }
    }
    return matchImportance;
  }

  /**
   * The installer's versionCode decides only in non-debug builds and only for an
   * IllegalStateException cause. If the installer package is not found, allowReporting stays true
   * and the error is reported.
   */
  private void reportExecutionFailure(ExecutionException e) {
    // Outside debug builds, IllegalStateException from installer versions up to 16227209 is not reported.
    boolean allowReporting = true;
    if (!DebugFlags.isDebugBuild()) {
      final Throwable cause = e.getCause();
      if (cause instanceof IllegalStateException) {
        try {
          final PackageInfo installerPackageInfo =
              packageManager.get().getPackageInfo(SdkConstants.INSTALLER_PACKAGE, 0);
          // For example, versionCode 16227209 silences the report and 16227210 reports it.
          allowReporting = installerPackageInfo.versionCode > 16227209;
        } catch (PackageManager.NameNotFoundException ignored) {
          // couldn't determine version
        }
      }
    }

    if (allowReporting) {
      errorReporter.get().logError(
          "GetRunningAppProcessesUtil_SERVICE_EXECUTION_ERROR",
          e);
      DebugLogger.error("GetRunningAppProcessesUtil", "Execution failed.", e);
    } else {
      DebugLogger.debug("GetRunningAppProcessesUtil", "Execution failed. Report silenced.", e);
    }
  }

  private boolean isFirstPartyPackage(String packageName) {
    // The signature hash from the package enumerator is passed straight to the first-party
    // checker.
    String signatureHash = packageEnumerator.get().getSignatureHash(packageName);
    return firstPartyFilter.get().isFirstPartySignature(signatureHash);
  }
}
