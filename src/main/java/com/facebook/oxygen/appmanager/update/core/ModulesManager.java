/*
 * Turns requests to install or delete modules (split APKs) of an installed package into
 * module-scope update records, and cancels such records when the package later changes or
 * disappears. installModules and deleteModules first check that the API is enabled and that the
 * arguments are non-empty. They then build a record through createInstallUpdate or
 * createDeleteUpdate and start the operation only when the record comes back in an initial state.
 * Each precondition step throws ModuleOperationException, which the create methods catch and turn
 * into a stored record marked SUCCESS or FAILED, with the reason as its failure category. Every
 * collaborator is looked up through ServiceLocator against the injectionContext built in the
 * constructor.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.common.build.DebugFlags;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfoFactory;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Handles install and delete requests for modules (split APKs) of installed packages.
 */
@SuppressLint("CheckSerializableClass")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModulesManager {

  /**
   * Log tag passed to every DebugLogger call in this class.
   */
  private static final Class<?> TAG = ModulesManager.class;

  /**
   * Context that every ServiceLocator lookup below resolves against; it is assigned once, in the
   * constructor.
   */
  private InjectionContext injectionContext;

  /**
   * Static factory that builds a manager from the given injection context through the public
   * constructor.
   */
  public static final ModulesManager create(
      final InjectionContext context, final Object adapter) {
    return new ModulesManager(context);
  }

  public ModulesManager(final InjectionContext context) {
    // Wraps the caller's context in a new InjectionContext rather than storing it directly; all
    // later lookups go through this wrapper.
    injectionContext = new InjectionContext(11, context);
  }

  /** Installs (modules) list into package at its installed version code. */
  public UpdateInfo installModules(
      final String requesterPackageName,
      final Set<String> modules,
      Extras extras) {
    DebugLogger.debug(TAG, "installModules(%s, %s)", requesterPackageName, modules);
    // The enablement check runs before argument validation. With the API disabled, even a null
    // package name or a null module set yields a MODULARITY_API_DISABLED record rather than
    // MODULARITY_ILLEGAL_ARGUMENTS.
    if (!ServiceLocator.<UpdateEligibility>getInstance(
            2, BindingIds.BindingKeys.UPDATE_ELIGIBILITY, injectionContext)
        .isUpdateEnabled()) {
      DebugLogger.debug(TAG, "Module Update API is disabled.");
      // Failed records use version -1. createUpdateInfo substitutes UNKNOWN_PACKAGE_NAME for a
      // null name, and toModuleInfos turns a null set into an empty list, so this path tolerates
      // null input.
      return createFailedUpdate(
          UpdateInfoContract.Flow.INSTALL,
          "MODULARITY_API_DISABLED",
          requesterPackageName,
          modules,
          extras);
    }

    if (TextUtils.isEmpty(requesterPackageName) || modules == null || modules.isEmpty()) {
      return createFailedUpdate(
          UpdateInfoContract.Flow.INSTALL,
          "MODULARITY_ILLEGAL_ARGUMENTS",
          requesterPackageName,
          modules,
          extras);
    }

    final UpdateInfo update = createInstallUpdate(requesterPackageName, modules, extras);
    // Records from the early-exit path carry SUCCESS or FAILED. Only a record in an initial state
    // is handed to the update service by its id, and in every case the record is returned to the
    // caller.
    if (update.getState().isInitial()) {
      // Start update process.
      DebugLogger.debug(TAG, "Start install: %s", update.toString());
      ServiceLocator.<UpdateServiceClient>getInstance(
              9, BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext)
          .startOperation(update.getUpdateId());
    }
    return update;
  }

  /** Delete (modules) list from package. */
  public UpdateInfo deleteModules(
      final String requesterPackageName, final Set<String> modules, Extras extras) {
    DebugLogger.debug(TAG, "deleteModules(%s, %s)", requesterPackageName, modules);
    // Deletion also requires UpdateEligibility.isNougatOrNewer. Either check failing reports
    // MODULARITY_API_DISABLED, so the reason alone does not tell the two causes apart.
    if (!ServiceLocator.<UpdateEligibility>getInstance(
            2, BindingIds.BindingKeys.UPDATE_ELIGIBILITY, injectionContext)
            .isUpdateEnabled()
        || !UpdateEligibility.isNougatOrNewer()) {
      DebugLogger.debug(TAG, "Module Update API is disabled.");
      return createFailedUpdate(
          UpdateInfoContract.Flow.DELETE,
          "MODULARITY_API_DISABLED",
          requesterPackageName,
          modules,
          extras);
    }

    if (TextUtils.isEmpty(requesterPackageName) || modules == null || modules.isEmpty()) {
      return createFailedUpdate(
          UpdateInfoContract.Flow.DELETE,
          "MODULARITY_ILLEGAL_ARGUMENTS",
          requesterPackageName,
          modules,
          extras);
    }

    final UpdateInfo update = createDeleteUpdate(requesterPackageName, modules, extras);
    // As with install, only an initial-state record is started; a request whose modules are
    // already gone returns a SUCCESS record without starting anything.
    if (update.getState().isInitial()) {
      // Start update process.
      DebugLogger.debug(TAG, "Start deletion: %s", update.toString());
      ServiceLocator.<UpdateServiceClient>getInstance(
              9, BindingIds.BindingKeys.UPDATE_MANAGER2, injectionContext)
          .startOperation(update.getUpdateId());
    }
    return update;
  }

  /**
   * Notifies modules manager about package event, which might cancel modules updates, if the
   * installed/deleted version is unexpected.
   */
  public void onPackageEvent(final String packageName) {
    DebugLogger.debug(TAG, "onPackageEvent(%s)", packageName);
    // Only updates matching ActiveModuleUpdatePredicate for this package are considered; when
    // there are none, the package manager is not queried at all.
    final List<UpdateInfo> updates =
        ServiceLocator.<UpdateInfoStore>getInstance(10, BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext)
            .filter(new ActiveModuleUpdatePredicate(this, packageName));
    if (updates.isEmpty()) {
      DebugLogger.debug(TAG, "onPackageEvent(%s) - no affected updates", packageName);
      return;
    }

    final PackageInfo pInfo;
    try {
      // Flags 0 suffice here because only versionCode is read afterwards. A NameNotFoundException
      // means the package is gone, so every matching update is cancelled instead of being compared
      // by version.
      pInfo =
          ServiceLocator.<PackageManager>getInstance(
              5, BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext)
              .getPackageInfo(packageName, 0 /*flags*/);
    } catch (final PackageManager.NameNotFoundException ex) {
      // Handle package deletion.
      cancelDeletedUpdates(updates);
      return;
    }

    // Handle package version change.
    reportInconsistentUpdates(pInfo, updates);
  }

  /**
   * Analyze, execute all quick steps, validate update info for INSTALL flow.
   */
  protected UpdateInfo createInstallUpdate(
      final String pkgName, final Set<String> requestedModules, final Extras extras) {
    // Declared outside the try so the catch block can report the installed version code, or -1
    // when getPackageInfo itself threw.
    PackageInfo pInfo = null;
    try {
      // Get the package info (with meta-data) from PackageManager.
      pInfo = getPackageInfo(pkgName);
      // The steps run in this order and each may throw: fetch a release for exactly these modules,
      // pick the one matching package and version, check its modules and signatures, then stop
      // early if nothing is left to install or the package is disabled.
      final List<ReleaseInfo> fetchedReleaseInfos = fetchReleases(pInfo, requestedModules);
      final ReleaseInfo releaseInfo = selectRelease(fetchedReleaseInfos, pInfo);
      validateFetchedModules(pInfo, requestedModules, releaseInfo);
      // The disabled-package check runs only after the already-installed check, so a fully
      // installed request reports success even for a disabled package.
      checkNotAlreadyInstalled(pInfo, releaseInfo);

      // Create package install info.
      final ImmutableList<UpdateModuleInfo> moduleInfos =
          ServiceLocator.<UpdateManagerUtils>getInstance(
              8, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)
              .createUpdateInfos(releaseInfo);
      // Reached only when every check passed; the record is created in state NEW with the module
      // list derived from the release, not from the request.
      return createInstallInfo(pInfo, moduleInfos, releaseInfo, extras);
    } catch (final ModuleOperationException moe) {
      DebugLogger.debug(TAG, moe, "Install modules operation early break: %s", moe.mReason);
      reportSoftError(moe);
      // An exception flagged successful, such as MODULARITY_ALREADY_INSTALLED, becomes a SUCCESS
      // record; all others become FAILED. Either way the reason is stored as the failure category,
      // and the originally requested module names are recorded.
      return createUpdateInfo(
          UpdateInfoContract.Flow.INSTALL,
          moe.mIsSuccessfulOperation
              ? UpdateInfoContract.UpdateState.SUCCESS
              : UpdateInfoContract.UpdateState.FAILED,
          moe.mReason,
          pkgName,
          pInfo != null ? pInfo.versionCode : -1,
          requestedModules,
          extras);
    }
  }

  /** Analyze, execute all quick steps, validate update info for DELETE flow. */
  protected UpdateInfo createDeleteUpdate(
      final String pkgName, final Set<String> requestedModules, final Extras extras) {
    PackageInfo pInfo = null;
    try {
      // Already-deleted modules are detected before the disabled check, so a request for modules
      // that are gone succeeds even for a disabled package.
      pInfo = getPackageInfo(pkgName);
      final Set<String> modulesNamesToDelete = getModulesToDelete(pInfo, requestedModules);
      checkPackageEnabled(pInfo);

      // Create package delete info.
      return createDeleteInfo(pInfo, modulesNamesToDelete, extras);

    } catch (final ModuleOperationException moe) {
      DebugLogger.debug(TAG, moe, "Delete modules operation early break: %s", moe.mReason);
      reportSoftError(moe);
      // On early exit the record lists all requested modules, whereas the success path records
      // only the still-installed subset returned by getModulesToDelete.
      return createUpdateInfo(
          UpdateInfoContract.Flow.DELETE,
          moe.mIsSuccessfulOperation
              ? UpdateInfoContract.UpdateState.SUCCESS
              : UpdateInfoContract.UpdateState.FAILED,
          moe.mReason,
          pkgName,
          pInfo != null ? pInfo.versionCode : -1,
          requestedModules,
          extras);
    }
  }

  /** Returns the package information for the supplied package. */
  private PackageInfo getPackageInfo(final String packageName) throws ModuleOperationException {
    try {
      // Unlike the lookup in onPackageEvent, this one passes GET_META_DATA. targetSdkVersion,
      // versionCode and splitNames are read from the result later on.
      return ServiceLocator.<PackageManager>getInstance(
          5, BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext)
          .getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (final PackageManager.NameNotFoundException ex) {
      // A missing package is a FAILED outcome whose soft error carries the lookup exception as its
      // cause, so reportSoftError sends it to logError.
      throw new ModuleOperationException(
          "MODULARITY_PACKAGE_IS_MISSING",
          false,
          "MODULARITY_PACKAGE_IS_MISSING",
          StringUtils.format("Packge requesting modules is not installed (%s)", packageName),
          ex);
    }
  }

  /** Fetch release for requested modules. */
  private List<ReleaseInfo> fetchReleases(
      final PackageInfo pInfo, final Set<String> requestedModules)
      throws ModuleOperationException {
    // The filter combines package name, target SDK, installed version code and one condition per
    // requested module, so the query targets the release of exactly the installed build.
    final ReleaseFilter filter =
        createFilter(
            pInfo.packageName,
            pInfo.applicationInfo.targetSdkVersion,
            pInfo.versionCode,
            requestedModules);

    // The query uses the MODULE_INSTALL flow, applies the package filter and limits the result to
    // one release; selectRelease still copes with receiving several.
    final ReleaseQuery requestData =
        ReleaseQuery.newBuilder()
            .setFlow(ProtocolConstants.ReleaseQueryFlow.MODULE_INSTALL)
            .setFilter(filter)
            .setUsePackageFilter(true)
            .setLimit(1)
            .build();

    // Only RuntimeException is caught here; it is wrapped as MODULARITY_FETCH_FAILURE with the
    // original as cause, which reportSoftError later logs as an error.
    try {
      final List<ReleaseInfo> fetchedReleaseInfos =
          ServiceLocator.<ReleaseProtocolClient>getInstance(
              6, BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injectionContext)
              .fetchReleases(requestData);
      // Per-release logging happens only in debug builds, and module names are taken through
      // UpdateQueryManager.getModuleNames.
      if (DebugFlags.isDebugBuild()) {
        DebugLogger.debug(TAG, "Fetched releases count: %d", fetchedReleaseInfos.size());
        for (final ReleaseInfo info : fetchedReleaseInfos) {
          DebugLogger.debug(
              TAG,
              "Fetched release: package_name = %s, version_code = %d, modules = %s",
              info.packageName,
              info.versionCode,
              UpdateQueryManager.getModuleNames(info));
        }
      }
      return fetchedReleaseInfos;
    } catch (RuntimeException ex) {
      throw new ModuleOperationException(
          "MODULARITY_FETCH_FAILURE", false, "MODULARITY_FETCH_FAILURE", "Failed to fetch releases", ex);
    }
  }

  /**
   * Selects the release info matching the installed package (same package & version code) from
   * fetched release infos.
   */
  private ReleaseInfo selectRelease(
      final List<ReleaseInfo> fetchedReleaseInfos, final PackageInfo pInfo)
      throws ModuleOperationException {
    if (fetchedReleaseInfos.isEmpty()) {
      // An empty result is reported with reason MODULARITY_FETCHED_NOTHING but under the separate
      // soft-error category MODULARITY_NO_FETCHED_RELEASES.
      throw new ModuleOperationException(
          "MODULARITY_FETCHED_NOTHING",
          false,
          "MODULARITY_NO_FETCHED_RELEASES",
          StringUtils.format(
              "No releases fetched for package (package_name = %s, version_code = %d)",
              pInfo.packageName, pInfo.versionCode));
    }

    // Filter releases by cur package name
    final ImmutableList<ReleaseInfo> filteredReleaseInfos =
        filterByPackage(fetchedReleaseInfos, pInfo.packageName);
    // filterByPackage also returns an empty list when the installed package name is null, which
    // lands here as well.
    if (filteredReleaseInfos.isEmpty()) {
      throw new ModuleOperationException(
          "MODULARITY_NO_MATCHING_RELEASE",
          false,
          "MODULARITY_NO_MATCHING_RELEASE",
          StringUtils.format(
              "Fetched releases do not match package name " + "(package_name = %s, version_code = %d)",
              pInfo.packageName, pInfo.versionCode));
    }

    // More than one release for the same package is only logged as a warning with the count;
    // selection continues over all of them.
    if (filteredReleaseInfos.size() > 1) {
      // Multiple filtered release infos for the same package.
      DebugLogger.debug(TAG, "Multiple release infos for package (%s)", pInfo.packageName);
      ServiceLocator.<ErrorLogger>getInstance(
          3, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext)
          .logWarning(
              "MODULARITY_MULTIPLE_RELEASES",
              StringUtils.format(
                  "Multiple releases fetched for package "
                      + "(package_name = %s, version_code = %d): %d",
                  pInfo.packageName, pInfo.versionCode, filteredReleaseInfos.size()));
    }

    // Match the installed package version code against release infos
    ReleaseInfo spec = null;
    // The first release whose version code equals the installed one wins. For example, filtered
    // versions [100, 101] with 101 installed selects the second, while [100, 102] leaves spec null
    // and throws below.
    for (final ReleaseInfo releaseInfo : filteredReleaseInfos) {
      if (releaseInfo.versionCode != pInfo.versionCode) {
        continue;
      }
      // Release info found
      spec = releaseInfo;
      break;
    }

    if (spec == null) {
      throw new ModuleOperationException(
          "MODULARITY_NO_MATCHING_RELEASE",
          false,
          "MODULARITY_NO_MATCHING_RELEASE",
          StringUtils.format(
              "Fetched releases do not match installed package version "+ "(package_name = %s, version_code = %d)",
              pInfo.packageName, pInfo.versionCode));
    }
    return spec;
  }

  /**
   * Validate fetched modules belong to update request and have external signatures for base.apk and
   * modules.
   */
  private void validateFetchedModules(
      final PackageInfo pInfo,
      final Set<String> requestedModules,
      final ReleaseInfo releaseInfo)
      throws ModuleOperationException {
    // Make sure releaseInfo fetched full release with all requested modules
    final Set<String> fetchedModuleNames = UpdateQueryManager.getModuleNames(releaseInfo);
    // Set equality requires an exact match, not a superset: requested {a, b} against fetched {a}
    // fails, and so does fetched {a, b, c}. The message lists both sets.
    if (!requestedModules.equals(fetchedModuleNames)) {
      throw new ModuleOperationException(
          "MODULARITY_PARTIAL_MODULES_FETCH",
          false,
          "MODULARITY_PARTIAL_MODULES_FETCH",
          StringUtils.format(
              "Not all requested modules were fetched "
                  + "(package_name = %s, "
                  + "version_code = %d, "
                  + "requested = %s, fetched = %s) ",
              pInfo.packageName,
              pInfo.versionCode,
              requestedModules.toString(),
              fetchedModuleNames.toString()));
    }

    // Validate release signatures
    if (releaseInfo.externalSignatures.isEmpty()) {
      // The base package must carry at least one external signature before any module is checked.
      throw new ModuleOperationException(
          "MODULARITY_INVALID_RELEASE",
          false,
          "MODULARITY_INVALID_RELEASE_INFO",
          StringUtils.format(
              "Missing external signatures for base.apk (package_name = %s, version_code = %d)",
              releaseInfo.packageName, releaseInfo.versionCode));
    }
    // Every module must also carry at least one external signature; the first module without any
    // aborts with MODULARITY_INVALID_RELEASE and names that module in the message.
    for (final ReleaseModuleInfo moduleInfo : releaseInfo.modules) {
      if (moduleInfo.externalSignatures.isEmpty()) {
        throw new ModuleOperationException(
            "MODULARITY_INVALID_RELEASE",
            false,
            "MODULARITY_INVALID_RELEASE_INFO",
            StringUtils.format(
                "Missing module external signatures (package_name = %s, "+
                    "version_code = %d, module = %s)",
                releaseInfo.packageName, releaseInfo.versionCode, moduleInfo.name));
      }
    }
  }

  /**
   * Fails if all fetched modules are already installed as split apks. Eventually, checks the
   * package is not disabled. Throws ModuleOperationException if it fails.
   */
  private void checkNotAlreadyInstalled(final PackageInfo pInfo,
      final ReleaseInfo releaseInfo) throws ModuleOperationException {
    final Set<String> installedModuleNames;
    // A null or empty splitNames means only the base APK is installed, so no module counts as
    // present.
    if (pInfo.splitNames == null || pInfo.splitNames.length == 0) {
      // No modules installed. Base.apk case.
      installedModuleNames = ImmutableSet.of();

    } else {
      // Base.apk & some modules installed.
      installedModuleNames = ImmutableSet.copyOf(pInfo.splitNames);
    }

    // Check whether those modules match the fetched releaseInfo
    final Set<String> fetchedModulesNames = UpdateQueryManager.getModuleNames(releaseInfo);

    // Check if some modules are already installed
    final Set<String> modulesToInstall =
        Sets.difference(fetchedModulesNames, installedModuleNames);
    // Sets.difference gives the fetched modules not yet installed; for example, fetched {a, b}
    // with splits {a, c} leaves {b}. An empty difference ends as a SUCCESS record with no soft
    // error.
    if (modulesToInstall.isEmpty()) {
      throw new ModuleOperationException("MODULARITY_ALREADY_INSTALLED", true /* successful */);
    }
    // A partial overlap is only logged with the overlapping names; installation still proceeds
    // with the whole fetched release.
    if (modulesToInstall.size() != fetchedModulesNames.size()) {
      // Means we have installed some modules, but not all:
      DebugLogger.debug(
          TAG,
          "Some requested modules are already installed " + "(package_name = %s, requested = %s, installed = %s)",
          pInfo.packageName,
          fetchedModulesNames,
          Sets.intersection(fetchedModulesNames, installedModuleNames));
    }

    // Check the package is not disabled
    checkPackageEnabled(pInfo);
  }

  /**
   * Returns the requested modules that are still installed as split apks; fails if all of them are
   * already deleted.
   */
  private static Set<String> getModulesToDelete(final PackageInfo pInfo,
      final Set<String> requestedModules) throws ModuleOperationException {
    // With no splits installed, every requested module is already gone, which is reported as
    // success without a soft error.
    if (pInfo.splitNames == null || pInfo.splitNames.length == 0) {
      // No split apks installed (all modules are already deleted)
      throw new ModuleOperationException("MODULARITY_ALREADY_DELETED", true /* successful */);
    }

    // Keep only the requested modules that are still installed
    final Set<String> installedModuleNames = ImmutableSet.copyOf(pInfo.splitNames);
    // The intersection keeps the requested names that are still installed; for example, requested
    // {a, b} with splits {b, c} yields {b}. Guava returns a live view, so the result reflects
    // requestedModules as it is when read.
    final Set<String> notYetDeletedModuleNames = Sets.intersection(requestedModules, installedModuleNames);
    // Nothing left to delete is also a successful early exit, without a soft error.
    if (notYetDeletedModuleNames.isEmpty()) {
      throw new ModuleOperationException("MODULARITY_ALREADY_DELETED", true /* successful */);
    }

    return notYetDeletedModuleNames;
  }

  /** Eventually, check the package is not disabled. */
  private void checkPackageEnabled(final PackageInfo pInfo) throws ModuleOperationException {
    // The disabled state comes from UpdateManagerUtils.isPackageDisabled for the package name; a
    // disabled package yields a FAILED record with a soft warning.
    if (ServiceLocator.<UpdateManagerUtils>getInstance(
            8, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)
        .isPackageDisabled(pInfo.packageName)) {
      throw new ModuleOperationException(
          "MODULARITY_PACKAGE_DISABLED",
          false,
          "MODULARITY_PACKAGE_DISABLED",
          StringUtils.format(
              "Package is disabled " + "(package_name = %s, version_code = %d)",
              pInfo.packageName, pInfo.versionCode));
    }
  }

  /** Fails INSTALL flow, if version does not match, fails DELETE if installed version < deleted. */
  private void reportInconsistentUpdates(
      final PackageInfo pInfo, final List<UpdateInfo> allActiveUpdates) {
    for (UpdateInfo update : allActiveUpdates) {
      if (update.getFlow() == UpdateInfoContract.Flow.INSTALL) {
        // Any version mismatch cancels an install, in either direction, since the update's
        // revision no longer matches what is installed.
        if (update.getRevision() != pInfo.versionCode) {
          // Cancel this update. Package is being installed in a different version.
          ServiceLocator.<UpdateInstallerManager>getInstance(
              7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injectionContext)
              .cancelUpdate(update, "Different version was installed.");
        }
      } else if (update.getFlow() == UpdateInfoContract.Flow.DELETE) {
        // A delete is cancelled only when its revision is above the installed version code. For
        // example, revision 200 with 150 installed cancels, while 200 or 250 installed leaves the
        // update untouched.
        if (update.getRevision() > pInfo.versionCode) {
          // Cancel this update. Package is being deleted at a different (older) version.
          ServiceLocator.<UpdateInstallerManager>getInstance(
              7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injectionContext)
              .cancelUpdate(update, "Older version was installed.");
        }
      } else {
        // Flows other than INSTALL and DELETE are not cancelled; they are only reported as a
        // warning with the update id and flow.
        ServiceLocator.<ErrorLogger>getInstance(
            3, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext)
            .logWarning(
                "MODULARITY_UNSUPPORTED_FLOW",
                StringUtils.format(
                    "Unsupported module scope update flow " + "(id = %d, flow = %s)",
                    update.getUpdateId(), update.getFlow()));
      }
    }
  }

  /** Cancels active updates. */
  private void cancelDeletedUpdates(final List<UpdateInfo> updates) {
    // No version comparison is possible once the package is gone, so every passed update is
    // cancelled with the same reason.
    for (UpdateInfo update : updates) {
      // Cancel all updates for this package. Package is deleted (no revision assigned).
      ServiceLocator.<UpdateInstallerManager>getInstance(
          7, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injectionContext)
          .cancelUpdate(update, "Package was deleted.");
    }
  }

  /** Push soft error to multiple targets (log and error reporting). */
  private void reportSoftError(final ModuleOperationException opException) {
    // Exceptions built with the two-argument constructor have no soft error and log nothing.
    // Otherwise the message goes to the debug log and then to logError when a cause exists, or to
    // logWarning when it does not, under its soft category.
    if (opException.mHasSoftError) {
      DebugLogger.debug(TAG, opException.mSoftErrorMessage);
      if (opException.mCauseThrowable != null) {
        ServiceLocator.<ErrorLogger>getInstance(
            3, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext)
            .logError(
                opException.mSoftErrorCategory,
                opException.mSoftErrorMessage,
                opException.mCauseThrowable);
      } else {
        ServiceLocator.<ErrorLogger>getInstance(
            3, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext)
            .logWarning(opException.mSoftErrorCategory, opException.mSoftErrorMessage);
      }
    }
  }

  // Update creation methods
  private UpdateInfo.UpdateInfoBuilder newUpdateBuilder(
      final UpdateInfoContract.Flow flow,
      final UpdateInfoContract.UpdateState initialState,
      final Extras extras) {
    // Given initial state and flow, policy SILENT, module scope.
    return UpdateInfo.newBuilder()
        .putAll(extras)
        .withCreatedTs(ServiceLocator.<Clock>getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injectionContext)
            .now())
        .withState(
            initialState,
            ServiceLocator.<Clock>getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injectionContext)
                .now())
        .withFlow(flow)
        .withPolicy(UpdateInfoContract.Policy.SILENT)
        .setInstallerApi(
            ServiceLocator.<UpdateManagerUtils>getInstance(
                8, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injectionContext)
                .detectInstallerApi())
        .setScope(UpdateInfoContract.Scope.MODULE);
  }

  /** Creates an update and marks it as FAILED with addition failure reason. */
  private UpdateInfo createFailedUpdate(
      final UpdateInfoContract.Flow flow,
      final String failureReason,
      final String packageName,
      final Set<String> modules,
      Extras extras) {
    // Delegates with version -1, the same value used when no PackageInfo could be read.
    return createUpdateInfo(
        flow, UpdateInfoContract.UpdateState.FAILED, failureReason, packageName, -1, modules, extras);
  }

  /**
   * Creates an update with specific state & failure reason.
   */
  private UpdateInfo createUpdateInfo(
      final UpdateInfoContract.Flow flow,
      final UpdateInfoContract.UpdateState state,
      final String failureReason,
      final String packageName,
      final int packageVersion,
      final Set<String> modules,
      Extras extras) {
    // newUpdateBuilder applies the extras first, then stamps the created time and the state time
    // from two separate Clock.now calls. The failure category is set even for SUCCESS records,
    // where it holds the early-exit reason.
    UpdateInfo.UpdateInfoBuilder builder =
        newUpdateBuilder(flow, state, extras).setFailedCategory(failureReason);

    final ImmutableList<UpdateModuleInfo> moduleInfos = toModuleInfos(modules);
    // Null package names are stored as UNKNOWN_PACKAGE_NAME, and these records carry no
    // permissions.
    return ServiceLocator.<UpdateInfoStore>getInstance(
            10, BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext)
        .createInfo(
            packageName != null ? packageName : "UNKNOWN_PACKAGE_NAME",
            packageVersion,
            moduleInfos,
            ImmutableSet.of(),
            builder.build());
  }

  /** Creates an install update and sets initial state to NEW. */
  private UpdateInfo createInstallInfo(
      final PackageInfo pInfo,
      final ImmutableList<UpdateModuleInfo> fetchedModules,
      final ReleaseInfo releaseInfo,
      final Extras extras) {
    // Release details are applied to the builder through applyReleaseInfo, which receives the
    // error logger for its own reporting.
    final UpdateInfo.UpdateInfoBuilder update =
        newUpdateBuilder(
            UpdateInfoContract.Flow.INSTALL, UpdateInfoContract.UpdateState.NEW, extras)
            .applyReleaseInfo(
                releaseInfo,
                ServiceLocator.<ErrorLogger>getInstance(
                    3, BindingIds.BindingKeys.ERROR_LOGGER, injectionContext));
    // Unlike the other records, this one carries the release's permissions, copied into an
    // immutable set.
    return ServiceLocator.<UpdateInfoStore>getInstance(
            10, BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext)
        .createInfo(
            pInfo.packageName,
            pInfo.versionCode,
            fetchedModules,
            ImmutableSet.copyOf(releaseInfo.permissions),
            update.build());
  }

  /** Creates a delete update and sets initial state to NEW. */
  private UpdateInfo createDeleteInfo(
      final PackageInfo pInfo,
      final Set<String> notYetDeletedModuleNames,
      final Extras extras) {
    final UpdateInfo.UpdateInfoBuilder update =
        newUpdateBuilder(
            UpdateInfoContract.Flow.DELETE, UpdateInfoContract.UpdateState.NEW, extras);
    // Only the still-installed subset from getModulesToDelete is recorded, at the installed
    // version code, with no permissions.
    return ServiceLocator.<UpdateInfoStore>getInstance(
            10, BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext)
        .createInfo(
            pInfo.packageName,
            pInfo.versionCode,
            toModuleInfos(notYetDeletedModuleNames),
            ImmutableSet.of(),
            update.build());
  }

  /**
   * Builds placeholder module entries by name only, with -1 for each numeric field and an
   * UpdateModuleInfo from a default builder. A null set gives an empty list, and the order follows
   * the set's iteration order.
   */
  protected ImmutableList<UpdateModuleInfo> toModuleInfos(final Set<String> moduleNames) {
    final ImmutableList.Builder<UpdateModuleInfo> moduleInfos = ImmutableList.builder();
    if (moduleNames != null) {
      for (String moduleName : moduleNames) {
        moduleInfos.add(
            ServiceLocator.<UpdateModuleInfoFactory>getInstance(
                1, BindingIds.BindingKeys.UPDATE_MODULE_INFO_FACTORY, injectionContext)
                .create(-1L, -1L, moduleName,
                    -1,
                    UpdateModuleInfo.newBuilder().build()));
      }
    }
    return moduleInfos.build();
  }

  /** Creates filter for release protocol. */
  public static ReleaseFilter createFilter(
      String packageName, int sdkVersion, int versionCode, Set<String> modules) {
    // Each module becomes one condition; the SDK version, the version code and the two nulls pass
    // through to newEqualsFilter unchanged.
    ImmutableList<ReleaseFilter.Condition> conditions = toConditions(modules);
    return ReleaseFilter.newEqualsFilter(
        packageName, conditions, null, null, sdkVersion, versionCode);
  }

  private static ImmutableList<ReleaseFilter.Condition> toConditions(
      final Set<String> requestedModules) {
    final ImmutableList.Builder<ReleaseFilter.Condition> conditions = ImmutableList.builder();
    // Every module name is paired with 0. The set must be non-null here; on the install path,
    // installModules has already rejected a null or empty set.
    for (String moduleName : requestedModules) {
      conditions.add(new ReleaseFilter.Condition(moduleName, 0));
    }
    return conditions.build();
  }

  /** Remove release info which have different package name. */
  private static ImmutableList<ReleaseInfo> filterByPackage(
      final List<ReleaseInfo> unfilteredReleaseInfos, final String currentPackageName) {
    // A null package name matches nothing, which selectRelease then reports as
    // MODULARITY_NO_MATCHING_RELEASE.
    if (currentPackageName == null) {
      return ImmutableList.of();
    }

    final ImmutableList.Builder<ReleaseInfo> filtered = new ImmutableList.Builder<>();
    for (final ReleaseInfo unfiltered : unfilteredReleaseInfos) {
      // Matching uses exact String.equals, and kept releases stay in their fetched order.
      if (currentPackageName.equals(unfiltered.packageName)) {
        filtered.add(unfiltered);
      }
    }
    return filtered.build();
  }

  /**
   * Carries the outcome of an early exit from the create methods: a reason stored as the failure
   * category, whether the end state is SUCCESS or FAILED, and an optional soft error to report.
   */
  private static class ModuleOperationException extends Exception {

    /**
     * Reason recorded on the update, for example MODULARITY_ALREADY_INSTALLED or
     * MODULARITY_FETCH_FAILURE.
     */
    private final String mReason;
    /**
     * True turns the early exit into a SUCCESS record instead of FAILED.
     */
    private final boolean mIsSuccessfulOperation;

    // Soft errors wrapper.
    private final String mSoftErrorCategory;
    private final String mSoftErrorMessage;
    /**
     * False only for the two-argument constructor, which makes reportSoftError log nothing.
     */
    private final boolean mHasSoftError;
    /**
     * A non-null value makes reportSoftError use logError instead of logWarning.
     */
    private final Throwable mCauseThrowable;

    /**
     * Soft error without a cause, which is later reported as a warning.
     */
    ModuleOperationException(
        final String reason,
        final boolean successful,
        final String softErrorCategory,
        final String softErrorMessage) {
      mReason = reason;
      mIsSuccessfulOperation = successful;
      mSoftErrorCategory = softErrorCategory;
      mSoftErrorMessage = softErrorMessage;
      mHasSoftError = true;
      mCauseThrowable = null;
    }

    /**
     * Soft error with the underlying exception, which is later reported through logError.
     */
    ModuleOperationException(
        final String reason,
        final boolean successful,
        final String softErrorCategory,
        final String softErrorMessage,
        final Throwable ex) {
      mReason = reason;
      mIsSuccessfulOperation = successful;
      mSoftErrorCategory = softErrorCategory;
      mSoftErrorMessage = softErrorMessage;
      mHasSoftError = true;
      mCauseThrowable = ex;
    }

    /** Operation that ends early without a soft error. */
    ModuleOperationException(final String reason, final boolean successful) {
      mReason = reason;
      mIsSuccessfulOperation = successful;
      mSoftErrorCategory = "";
      mSoftErrorMessage = "";
      mHasSoftError = false;
      mCauseThrowable = null;
    }
  }
}
