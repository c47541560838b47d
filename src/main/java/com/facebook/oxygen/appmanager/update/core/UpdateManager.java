/*
 * Runs the top-level update, install and delete logic for packages: it fetches releases, validates
 * each one through a chain of checks, stores an UpdateInfo record and hands it to the approval,
 * cancellation or installer components. Every collaborator is looked up on each use through
 * ServiceLocator with this object's injection context; none is held in a field. checkUpdates2 and
 * installPackage both end in installRelease, which returns a cancelled or failed ephemeral record,
 * an existing in-progress record, or a newly stored record that has already been passed to the
 * approver. deletePackage2 stores a DELETE-flow record and dispatches it by installer API, and
 * onPackageEvent reconciles stored records after a package broadcast.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.facebook.common.build.DebugFlags;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.appupdate.AppUpdateManager;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.configuration.installerconfig.QeParamIds;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.firstparty.signatures.FirstPartySigners;
import com.facebook.oxygen.appmanager.installer.module.DefaultInstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.installer.remote.InstallerService;
import com.facebook.oxygen.appmanager.phoenix.PhoenixPrefs;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixExperiment;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.blacklist.BlacklistManager;
import com.facebook.oxygen.appmanager.update.blacklist.info.BlacklistEntry;
import com.facebook.oxygen.appmanager.update.controlrules.UpdateControlRulesManager;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.util.ModularityGate;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.facebook.oxygen.preloads.sdk.installer.contract.request.UninstallRequest;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for top-level update logic.
 */
public class UpdateManager {
    /**
     * Tag passed to every DebugLogger call in this class.
     */
    private static final Class<?> logTag = UpdateManager.class;

    /**
     * Context used for every ServiceLocator.getInstance lookup below, so all collaborators resolve
     * against the wrapped context the constructor builds.
     */
    InjectionContext injector;

    public UpdateManager (InjectionContext injector) {
        // The incoming context is wrapped in a new InjectionContext rather than stored as given;
        // all lookups in this class go through the wrapper.
        this.injector = new InjectionContext(28, injector);
    }

    /**
     * Volatile so that the unsynchronized null check in getInstance reads an instance fully
     * published by another thread.
     */
    private static volatile UpdateManager instance = null;

    /**
     * Lazily creates the shared instance under the class lock; the second parameter is never read.
     * If PooledInjectionContext.obtain returns null, nothing is built and the current value of
     * instance, possibly still null, is returned.
     */
    public static final UpdateManager getInstance(InjectionContext injector, Object unused) {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                // The pooled scope is obtained before construction and only used to gate it; a
                // null scope skips creation entirely.
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
                if (scope != null) {
                    try {
                        InjectionContext applicationInjector = injector.getApplicationInjector();
                        // The singleton is built from the application-level injector, not from the
                        // caller's context.
                        instance = new UpdateManager(applicationInjector);
                    } finally {
                        // Released in finally so the pooled scope goes back even when the
                        // constructor throws.
                        scope.release();
                    }
                }
            }
        }
        // Callers may see null here when no scope could be obtained on the first call.
        return instance;
    }

    /**
     * Escaper that doubles '%' symbols.
     */
    public static final Escaper percentEscaper = Escapers.builder().addEscape('%', "%%").build();

    /**
     * Fetches available update releases and initiates installation for each
     * release with a known flow and policy.
     *
     * @return set of new update infos
     */
    @SuppressWarnings("unchecked")
    public Set<UpdateInfo> checkUpdates2() {
        // The log text names checkUpdates() although the method is checkUpdates2.
        DebugLogger.debug(logTag, "checkUpdates()");

        // Collects the result of each release that reaches installRelease; rejected and cancelled
        // releases are included, because installRelease returns a record on those paths too.
        Set<UpdateInfo> ret = new HashSet<UpdateInfo>();

        // One query covers all first-party packages: UPDATE release flow, the compression
        // algorithms the registry supports, and the first-party filters from the filter factory.
        ReleaseQuery query = ReleaseQuery.newBuilder()
                .setFlow(ProtocolConstants.ReleaseQueryFlow.UPDATE)
                .setCompressions(((CompressionRegistry) ServiceLocator.getInstance(16,
                        BindingIds.BindingKeys.COMPRESSION_REGISTRY, injector)).getSupportedAlgorithms())
                .setFilters(((ReleaseFilterFactory) ServiceLocator.getInstance(15,
                        BindingIds.BindingKeys.RELEASE_FILTER_FACTORY, injector)).getFirstPartyFilters())
                .build();

        // The whole fetched list is passed to AppUpdateManager.handleReleases before any
        // per-release filtering, so that manager sees releases this loop later skips.
        List<ReleaseInfo> selfUpdates =
                ((ReleaseProtocolClient) ServiceLocator.getInstance(7,
                        BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injector)).fetchReleases(query);

        ((AppUpdateManager) ServiceLocator.getInstance(27, BindingIds.BindingKeys.APP_UPDATE_MANAGER, injector))
                .handleReleases(selfUpdates);

        // Logs the count of fetched releases, not the count that ends up installed.
        DebugLogger.debug(logTag, "Self update releases available: %d", selfUpdates.size());

        // Releases are processed one at a time in list order; each one that passes the two skips
        // starts its own installRelease call.
        for (ReleaseInfo release : selfUpdates) {
            // Identify flow and policy.
            var flow = getFlow(release);
            // getFlow and getPolicy both switch on the same client action and each logs
            // UPDATE_INVALID_CLIENT_ACTION when it finds no mapping.
            var policy = getPolicy(release);
            // A release whose client action maps to nothing is skipped without creating any
            // record.
            if (flow == null || policy == null) {
                continue;
            }

            // Unless in safe mode, skip releases that have a queued phoenix experiment.
            if (!release.safeMode && ((PhoenixExperiment) ServiceLocator.getInstance(17,
                    BindingIds.BindingKeys.PHOENIX_EXPERIMENT, injector)).shouldRedirect(release)) {
                // Releases the phoenix experiment redirects produce no record here; a release with
                // safeMode set bypasses that lookup entirely.
                continue;
            }

            // Marks every record created from this loop as an automatic update; builder.build()
            // yields the snapshot passed to installRelease as its extras.
            var builder = UpdateInfo.newBuilder().setAutoUpdate(true);

            // Initiate install procedure.
            UpdateInfo update = installRelease(release, flow, policy, builder.build());
            // Added whatever the outcome, so the caller cannot tell from membership alone whether
            // a release was accepted.
            ret.add(update);
        }

        // An empty set means no release mapped to a flow and policy, or all were redirected.
        return ret;
    }

    /**
     * Fetches releases for a single package and initiates installation of the
     * release with the highest version code.
     *
     * @param packageName the name of the package to update
     * @return new update info
     * @throws RuntimeException if no release is found for the package
     */
    @SuppressWarnings("unchecked")
    public UpdateInfo installPackage(String packageName, Flow flow, Policy policy, Extras extras) {
        // The log text says installVersion() although this is installPackage.
        DebugLogger.debug(logTag, "installVersion(): packageName=%s, flow=%s, policy=%s", packageName, flow, policy);
        // Only UPDATE and INSTALL are accepted; any other flow throws IllegalArgumentException
        // before any network request is made.
        com.google.common.base.Preconditions.checkArgument(
                flow == Flow.UPDATE || flow == Flow.INSTALL, "Flow " + flow);

        // Build filter and fetch managed updates.
        ReleaseFilter filter = ((ReleaseFilterFactory) ServiceLocator.getInstance(15,
                BindingIds.BindingKeys.RELEASE_FILTER_FACTORY, injector)).getFilterForPackage(packageName);

        // The query uses the UPDATE release flow for both the UPDATE and INSTALL flows, narrowed
        // by the package filter built above.
        ReleaseQuery query = ReleaseQuery.newBuilder()
                .setFlow(ProtocolConstants.ReleaseQueryFlow.UPDATE)
                .setCompressions(((CompressionRegistry) ServiceLocator.getInstance(16,
                        BindingIds.BindingKeys.COMPRESSION_REGISTRY, injector)).getSupportedAlgorithms())
                .setFilter(filter)
                .build();
        // The fetched list is not assumed to hold only the requested package; the loop below
        // filters it again by exact name.
        List<ReleaseInfo> releases =
                ((ReleaseProtocolClient) ServiceLocator.getInstance(7,
                        BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injector)).fetchReleases(query);

        // Keeps only releases whose packageName equals the argument exactly.
        List<ReleaseInfo> packageReleases = Lists.newArrayList();
        for (ReleaseInfo release : releases) {
            if (packageName.equals(release.packageName)) {
                packageReleases.add(release);
            }
        }

        // With no matching release the caller gets a RuntimeException instead of an UpdateInfo.
        if (packageReleases.isEmpty()) {
            throw new RuntimeException("No releases found for " + packageName + " package.");
        }

        // Pick the release with the highest version code.
        ReleaseInfo release = packageReleases.get(0);
        // With several matches an analytics message is logged and the highest versionCode wins;
        // for example codes 100, 105 and 103 select 105. The comparison is strict, so on a tie the
        // earliest release in the list is kept.
        if (packageReleases.size() > 1) {
            ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .logMessage(
                    "UPDATE_MULTIPLE_RELEASES",
                    "Multiple releases for %s package: %d",
                    packageName,
                    packageReleases.size());
            for (var r : packageReleases) {
                if (r.versionCode > release.versionCode) {
                    release = r;
                }
            }
        }

        // Caller extras are passed through unchanged, so any installer_api key in them skips
        // detection in installRelease.
        return installRelease(release, flow, policy, extras);
    }

    /**
     * Initiates update for a particular release.
     *
     * @param release release info for the update
     */
    @SuppressWarnings("unchecked")
    public UpdateInfo installRelease(
            ReleaseInfo release, Flow flow, Policy policy, Extras extras) {
        // The log text names installVersion(); it is emitted for every release, including those
        // later rejected.
        DebugLogger.debug(logTag,
                "installVersion(): release=%s, flow=%s, policy=%s",
                release, flow, policy);

        // Repeated here because installRelease is public and also reached from cancelAndResubmit,
        // not only from installPackage.
        com.google.common.base.Preconditions.checkArgument(
                flow == Flow.UPDATE || flow == Flow.INSTALL, "Flow " + flow);

        // The builder starts from the caller's extras and then records creation time, NEW state,
        // flow, policy and release fields. The two Clock.now() calls are separate, so the created
        // and state timestamps can differ slightly. Every rejection path below stores this same
        // builder.
        UpdateInfo.UpdateInfoBuilder builder = UpdateInfo.newBuilder()
                .putAll(extras)
                .setCreatedTs(((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                .setStateAndTs(UpdateState.NEW,
                        ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                .setFlow(flow)
                .withPolicy(policy)
                .applyReleaseInfo(
                        release,
                        (ErrorLogger) ServiceLocator.getInstance(26, BindingIds.BindingKeys.ERROR_LOGGER, injector));

        // Reject releases targeting below Android M when the check is enabled.
        if (release.targetSdk < Build.VERSION_CODES.M  && isTargetSdkCheckEnabled()) {
            // Build.VERSION_CODES.M is API 23; a release with targetSdk 22 is rejected only when
            // the experiment flag is on. The SDK comparison runs first, so the experiment lookup
            // happens only for low targets.
            return rejectRelease(
                    release,
                    builder,
                    "App is not targeting Android M or above.",
                    "UPDATE_TARGET_SDK_TOO_LOW");
        }

        // If installer api is not set, detect it.
        if (!builder.getMap().containsKey("installer_api")) {
            // Detection runs only when the extras did not already carry installer_api. It must
            // happen before getReleaseModules is called further down, because the module list
            // depends on the installer API stored in the builder.
            builder.setInstallerApi(((UpdateManagerUtils) ServiceLocator.getInstance(23,
                    BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).detectInstallerApi());
        }

        // Check blacklist.
        BlacklistEntry entry =
                ((BlacklistManager) ServiceLocator.getInstance(10, BindingIds.BindingKeys.BLACKLIST_MANAGER, injector))
                        .find(release.packageName, release.versionCode);
        // A blacklist hit creates an ephemeral record and cancels it with the entry's reason,
        // rather than reporting an install failure as rejectRelease does.
        if (entry != null) {
            DebugLogger.debug(logTag, "Skipping update for %s : %d because it's in Blacklist",
                    release.packageName,
                    release.versionCode);
            // createUpdateInfo marks the shared builder ephemeral before storing it.
            UpdateInfo update = createUpdateInfo(release, builder);
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).cancelUpdate(
                    update, "Blacklisted: " + entry.reason);
            // Returns the cancelled record; no approval is started.
            return update;
        }

        // Matches on package name alone, whatever the signature; the platform-app test further
        // down also requires the self signature.
        boolean isSelfUpdate =
                SdkConstants.APP_MANAGER_PACKAGE.equals(release.packageName)
                        || SdkConstants.INSTALLER_PACKAGE.equals(release.packageName);

        // Check presence of external signatures.
        if (!isSelfUpdate) {
            // Non-self releases need at least one base external signature, otherwise the release
            // fails with UPDATE_INVALID_RELEASE_INFO.
            if (release.externalSignatures.isEmpty()) {
                return rejectRelease(
                        release,
                        builder,
                        "Missing base external signatures for non-self update.",
                        "UPDATE_INVALID_RELEASE_INFO");
            }

            // Each module of a non-self release must also carry external signatures; the first
            // module without them fails the release and is named in the message.
            for (ReleaseModuleInfo module : release.modules) {
                if (module.externalSignatures.isEmpty()) {
                    return rejectRelease(
                            release,
                            builder,
                            "Missing module external signatures for non-self update. module: "
                                    + module.name,
                            "UPDATE_INVALID_RELEASE_INFO");
                }
            }
        }

        // Check consistency of module names.
        List<UpdateModuleInfo> updateModules =
                getReleaseModules(release, builder.build());
        // Tracks module names already seen so that a duplicate fails the whole release.
        Set<String> moduleNames = new HashSet<String>();
        // The list is empty when modularity is off or the installer API is not PROVIDER_V2, in
        // which case this check always passes.
        for (UpdateModuleInfo module : updateModules) {
            final String moduleName = module.getName();
            // For modules named base, feature, feature the release is rejected when the second
            // feature is reached.
            if (moduleNames.contains(moduleName)) {
                return rejectRelease(
                        release,
                        builder,
                        "Update has multiple modules with name: " + moduleName,
                        "UPDATE_INVALID_RELEASE_INFO");
            }
            // Only names are compared; two modules with different names but identical content
            // pass.
            moduleNames.add(moduleName);
        }

        // Perform update-specific checks.
        if (flow == Flow.UPDATE) {
            // The UPDATE-only checks run in a fixed order; the first one that fails ends the
            // method. This one rejects when isOlderThanInstalled returns false for the release's
            // versionCode.
            if (!((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .isOlderThanInstalled(release.packageName, release.versionCode)) {
                // Description of the installed package goes into the message as the middle value,
                // between the package name and the new versionCode.
                String installedVersionDescription =
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).describeInstalledPackage(release.packageName);
                // formatMessage fills the package, installed description and new versionCode into
                // the placeholders.
                return rejectRelease(
                        release,
                        builder,
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).formatMessage(
                                "Older version not installed. Skipping update for %s: '%s' -> '%d'",
                                release.packageName,
                                installedVersionDescription,
                                release.versionCode),
                        "UPDATE_OLDER_VERSION_NOT_INSTALLED");
            }

            // Packages installed with splits are cancelled rather than failed, and the message
            // lists the split names.
            if (((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .hasSplitUpdates(release.packageName)) {
                // This record, like the others built via createUpdateInfo, is ephemeral.
                UpdateInfo update = createUpdateInfo(release, builder);
                ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                        injector)).cancelUpdate(
                        update,
                        "Updates over splits are disabled. Splits: "
                                + ((UpdateManagerUtils) ServiceLocator.getInstance(23,
                                BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                                .getSplitNames(release.packageName));
                return update;
            }

            // Applies only on internal builds; isDebugUpdateDisabled is not consulted at all on
            // other builds.
            if (DebugFlags.isInternalBuild() && ((UpdateManagerUtils) ServiceLocator.getInstance(23,
                    BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector)).isDebugUpdateDisabled(release.packageName)) {
                // Reported under UPDATE_INTERNAL_BUILD_UPDATE_IGNORED so it can be told apart from
                // real failures.
                return rejectRelease(
                        release,
                        builder,
                        "Update ignored because internal build update is disabled.",
                        "UPDATE_INTERNAL_BUILD_UPDATE_IGNORED");
            }

            // A disabled package fails the update under UPDATE_APP_DISABLED, with the installed
            // description in the message.
            if (((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                    .isPackageDisabled(release.packageName)) {
                // Looked up again rather than reused, since the earlier description lived only
                // inside its own branch.
                String installedVersionDescription =
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).describeInstalledPackage(release.packageName);
                // Same message format as the older-version rejection, with different wording and
                // error name.
                return rejectRelease(
                        release,
                        builder,
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).formatMessage(
                                "Older version is disabled or missing. Skipping update for %s: '%s' -> '%d'",
                                release.packageName,
                                installedVersionDescription,
                                release.versionCode),
                        "UPDATE_APP_DISABLED");
            }

            // For first-party packages whose settings do not allow auto updates,
            // change update policy to EXPLICIT if needed.
            boolean isAppManagerSelfUpdate =
                    release.packageName.equals(SdkConstants.APP_MANAGER_PACKAGE)
                            && release.signature.equals(FirstPartySigners.SELF_SIGNATURE);
            // Unlike isSelfUpdate, both platform checks require the release to be signed with
            // FirstPartySigners.SELF_SIGNATURE.
            boolean isInstallerSelfUpdate =
                    release.packageName.equals(SdkConstants.INSTALLER_PACKAGE)
                            && release.signature.equals(FirstPartySigners.SELF_SIGNATURE);

            // Platform apps never have their policy changed by the first-party settings below.
            boolean isPlatformApp = isAppManagerSelfUpdate || isInstallerSelfUpdate;

            // Settings are read only when the app is not a platform app, PackageEnumerator reports
            // no installed version code, and the signature is first-party; the conditions
            // short-circuit in that order.
            if (!isPlatformApp
                    && ((PackageEnumerator) ServiceLocator.getInstance(14, BindingIds.BindingKeys.PACKAGE_ENUMERATOR,
                    injector)).getVersionCode(release.packageName) == null
                    && ((FirstPartyPackageChecker) ServiceLocator.getInstance(5,
                    BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, injector))
                    .isFirstPartySignature(release.signature)) {
                // The settings URI is keyed by both the package name and the release signature.
                Uri tokenUri = FirstPartySettingsUris.forPackage(release.packageName, release.signature);
                // Settings are loaded synchronously through the content resolver.
                var settings =
                        FirstPartySettings.load((ContentResolver) ServiceLocator.getInstance(1,
                                BindingIds.BindingKeys.CONTENT_RESOLVER, injector), tokenUri);
                // Only AUTO_APPROVAL is downgraded; SILENT, EXPLICIT_APPROVAL and USER_INITIATED
                // pass through unchanged.
                if (!settings.isAutoUpdateEnabled()
                        && policy == UpdateInfoContract.Policy.AUTO_APPROVAL) {
                    // Changes the policy stored in the builder only; the local policy variable
                    // keeps the original value, so the USER_INITIATED test further down still sees
                    // what the caller passed.
                    builder.withPolicy(UpdateInfoContract.Policy.EXPLICIT_APPROVAL);
                }
            }

            // Check against update control rules.
            if (!((UpdateControlRulesManager) ServiceLocator.getInstance(25,
                    BindingIds.BindingKeys.UPDATE_CONTROL_RULES_MANAGER, injector)).checkUpdateRules(release)) {
                // A release failing the control rules is cancelled, not failed, with a message
                // naming the installed and new versions.
                String installedVersionDescription =
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).describeInstalledPackage(release.packageName);
                // The same message is both logged and used as the cancel reason.
                String message =
                        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                                injector)).formatMessage(
                                "Builds don't pass control rules. "
                                        + "Skipping update for %s: '%s' -> '%d'",
                                release.packageName,
                                installedVersionDescription,
                                release.versionCode);
                // Record is built before logging so the log line can show it.
                UpdateInfo update = createUpdateInfo(release, builder);
                // Logged at debug level in addition to the cancel reason.
                DebugLogger.debug(logTag, "%s, update: %s", message, update);
                ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                        injector)).cancelUpdate(update, message);
                // Control-rule rejection ends the UPDATE-only checks; releases that pass fall
                // through to the in-progress analysis.
                return update;
            }
        }

        // Analyze the state of updates that are already in progress.
        UpdateInfo updateWithEligibleVersionCode = null;
        // All stored records for the package, final or not, are scanned to decide whether this
        // release replaces, joins or yields to them.
        Iterable<UpdateInfo> existingUpdates =
                ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
                        .findByName(release.packageName);

        // If there are installations in progress for the same package, we
        // inspect them to either replace them or reject the current update.
        for (var existingUpdate : existingUpdates) {
            // Finished records never influence the decision.
            if (existingUpdate.isFinal()) {
                continue;
            }

            // An older in-progress record is cancelled as superseded only when isEligibleUpdate
            // rejects it; an eligible older record stays a candidate.
            if (existingUpdate.getRevision() < release.versionCode) {
                if (!((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                        injector)).isEligibleUpdate(existingUpdate)) {
                    // The in-progress update for an older version is superseded by this release.
                    DebugLogger.debug(logTag, "Canceling update with older version: %s", existingUpdate);
                    ((UpdateInstallerManager) ServiceLocator.getInstance(22,
                            BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).cancelUpdate(
                            existingUpdate, "Newer version is available.");
                    // A cancelled record is not considered further.
                    continue;
                }
            } else if (existingUpdate.getRevision() == release.versionCode) {
                // A same-version record stays a candidate only if checkUpdateSafely returns true
                // for it.
                DebugLogger.debug(logTag, "Another update for same version is in progress: %s", existingUpdate);
                if (!((UpdateConsistencyChecker) ServiceLocator.getInstance(21,
                        BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
                        .checkUpdateSafely(existingUpdate)) {
                    // A same-version record that fails the consistency check is ignored.
                    continue;
                }
            } else if (existingUpdate.getRevision() > release.versionCode) {
                // A newer-version record is always kept as a candidate.
                DebugLogger.debug(logTag, "Another update for newer version is in progress: %s", existingUpdate);
            }

            // Each surviving record overwrites the previous one, so the candidate is the last
            // survivor in the order findByName returned them.
            updateWithEligibleVersionCode = existingUpdate;
        }

        // With a candidate there are three outcomes: cancel it for a user-initiated request,
        // cancel it for a metered-allowed stub update, or drop this request. Only the last returns
        // early. Example: a WAITING_APPROVAL candidate at revision 200 and a USER_INITIATED
        // release at 200 cancels the candidate and creates a new record.
        if (updateWithEligibleVersionCode != null) {
            // Compares the caller's policy argument, not a policy downgraded by first-party
            // settings. The metered branch requires all of: a cancelable candidate, is_stub_update
            // and download_allow_metered true, release_network not equal to ALL, and a candidate
            // that does not itself allow metered downloads.
            if (updateWithEligibleVersionCode.getState() == UpdateInfoContract.UpdateState.WAITING_APPROVAL
                    && policy == UpdateInfoContract.Policy.USER_INITIATED
                    && updateWithEligibleVersionCode.getRevision() >= release.versionCode) {
                // A stale update is waiting approval for at least the same version, and the
                // current update is requested by the user, so cancel the previous one.
                DebugLogger.debug(logTag, "Cancelling previous stale update for user install: %s", updateWithEligibleVersionCode);
                ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                        injector)).cancelUpdate(
                        updateWithEligibleVersionCode, "Stale update waiting approval.");
            } else if (updateWithEligibleVersionCode.getState().isCancelable() &&
                    extras.getBoolean("is_stub_update", false) &&
                    extras.getBoolean("download_allow_metered", false) &&
                            extras.getInt("release_network", -1) != ProtocolConstants.DownloadNetworks.ALL.asInt() &&
                            !updateWithEligibleVersionCode.getSnapshot().getDownloadAllowMetered()) {
                // If current update is a stub update allowed on metered network
                // and the existing cancelable update is not, cancel the existing one
                // and initiate new installation.
                ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                        injector)).cancelUpdate(
                        updateWithEligibleVersionCode, "User allows to use mobile data.");
            } else {
                // No record is stored for this release; the caller receives the existing
                // in-progress record.
                DebugLogger.debug(logTag, "Installation request dropped in favor: %s -> %s", release, updateWithEligibleVersionCode);
                // Returns without starting approval, so the existing record continues in its
                // current state.
                return updateWithEligibleVersionCode;
            }
        }

        // The new record is stored with the release's versionCode as revision, the module list
        // computed earlier and a copy of the release permissions. Unlike the rejection paths,
        // setEphemeral is not called here.
        UpdateInfo update = ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE,
                injector)).createInfo(
                release.packageName,
                release.versionCode,
                updateModules,
                ImmutableSet.copyOf(release.permissions),
                builder.build());

        // If all checks passed, start approval monitor and return.
        ((UpdateApprover) ServiceLocator.getInstance(19, BindingIds.BindingKeys.UPDATE_APPROVER, injector))
                .startApproval(update);
        // Approval has already started for the stored record by the time the caller receives it.
        return update;
    }

    /**
     * Marks the installation request as failed.
     *
     * @param release release info for the update
     * @param builder update info builder
     * @param errorMessage error message for logcat
     * @param errorName    short error description for analytics
     * @return canceled update info instance
     */
    protected UpdateInfo rejectRelease(
            ReleaseInfo release,
            UpdateInfo.UpdateInfoBuilder builder,
            String errorMessage,
            String errorName) {
        // The message is logged together with the full release.
        DebugLogger.debug(logTag, "%s, release: %s", errorMessage, release);
        // The stored record is ephemeral because createUpdateInfo sets that flag on the builder.
        UpdateInfo update = createUpdateInfo(release, builder);
        ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                .onInstallVersionFailed(
                update,
                errorName,
                errorMessage);
        // Returns a record rather than throwing, so callers such as checkUpdates2 collect failures
        // alongside successes.
        return update;
    }

    /**
     * Reports error to update based on its current state.
     *
     * @param update         update info
     * @param shortDescription error short description
     * @param longDescription  error long description
     */
    void reportError(UpdateInfo update, String shortDescription, String longDescription) {
        // Only snapshots with a compressed download are cancelled and resubmitted; all others are
        // just marked failed.
        if (update.getSnapshot().hasCompressedDownload()) {
            // The resubmit path also marks this record failed before reinstalling.
            reportErrorForCurrentAction(update, shortDescription, longDescription);
        } else {
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).onInstallVersionFailed(
                    update,
                    shortDescription,
                    longDescription);
        }
    }

    /**
     * Reports installation error and resubmits the update.
     *
     * @param update          update info
     * @param shortDescription error short description
     * @param longDescription  error long description
     */
    void reportErrorForCurrentAction(UpdateInfo update, String shortDescription, String longDescription) {
        // Builds extras from a fresh editor on the current record and passes them to
        // cancelAndResubmit, which rebuilds the release from them.
        Extras extras = update.newEditor().build();
        // The same descriptions end up in the failure report of the original record.
        cancelAndResubmit(update, extras, shortDescription, longDescription);
    }

    /**
     * Marks given update as failed and installs its release again.
     *
     * @param update          update info
     * @param extras          extras to be used for restarting update
     * @param shortDescription error short completion message
     * @param longDescription  error long completion message
     */
    private void cancelAndResubmit(
            UpdateInfo update,
            Extras extras,
            String shortDescription,
            String longDescription) {
        ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                .onInstallVersionFailed(update, shortDescription, longDescription);

        // Rebuilds the release from the extras plus the record's package name, revision, events
        // and tags, so no new server fetch is made.
        ReleaseInfo updatedRelease = new UpdateInfo.UpdateInfoSnapshot(extras).toReleaseInfo(
                update.getPackageName(),
                update.getRevision(),
                update.getEvents(),
                update.getTags());

        // The resubmitted update is approved.
        UpdateInfo.UpdateInfoSnapshot builder = UpdateInfo.newBuilder()
                .setParentUpdateId(update.getUpdateId())
                .setUserApproval(Approval.APPROVED)
                .build();

        // Runs every installRelease check again, so the resubmission can itself be rejected or
        // dropped in favor of another in-progress record. The new extras hold only the parent
        // update id and APPROVED user approval, not the old record's extras, and the old record's
        // flow and policy are reused.
        installRelease(
                updatedRelease, update.getFlow(), update.getPolicy(), builder);
    }

    /**
     * Checks what updates are applicable for given package.
     *
     * @param packageName                 package name
     * @param isInstallOverMeteredAllowed whether user allows download over mobile
     * @param isPackageLarge              whether package is large in size
     * @return set of applicable update infos
     */
    @SuppressWarnings("unchecked")
    public Set<UpdateInfo> getUpdatesForPackage(
            String packageName, boolean isInstallOverMeteredAllowed, boolean isPackageLarge) {
        // Results go into an immutable set; the method has no side effects of its own beyond what
        // the eligibility check does.
        ImmutableSet.Builder<UpdateInfo> builder = new ImmutableSet.Builder<UpdateInfo>();
        // Every stored record for the package is tested, including finished ones.
        for (UpdateInfo update :
                ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
                        .findByName(packageName)) {
            // Eligibility is decided per record by the download manager's network rules.
            if (isUpdateEligible(update, isInstallOverMeteredAllowed, isPackageLarge)) {
                builder.add(update);
            }
        }
        // Empty when no record for the package passes.
        return builder.build();
    }

    /**
     * Checks whether specified package update is eligible for installation.
     *
     * @param update of interest
     * @param isInstallOverMeteredAllowed whether user allows download over mobile
     * @param isPackageLarge              whether package is large in size
     * @return whether given update is eligible for installation
     */
    public boolean isUpdateEligible(
            UpdateInfo update, boolean isInstallOverMeteredAllowed, boolean isPackageLarge) {
        // Delegates entirely to UpdateDownloadManager.updateNetworkUsageRestrictions; the metered
        // and large-package flags are passed through unchanged.
        return ((UpdateDownloadManager) ServiceLocator.getInstance(20, BindingIds.BindingKeys.UPDATE_DOWNLOAD_MANAGER,
                injector))
                .updateNetworkUsageRestrictions(
                        update, isInstallOverMeteredAllowed, isPackageLarge);
    }

    /**
     * Returns a DELETE-flow record, either already successful when the package is absent or in
     * DELETING state while removal is dispatched.
     */
    public UpdateInfo deletePackage2(String packageName, Extras extras) {
        // The log text names deletePackage() although the method is deletePackage2.
        DebugLogger.debug(logTag, "deletePackage(): %s", packageName);
        ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                .getUpdatesForPackage(
                packageName, "Delete requested.");

        // Filled from PackageManager; an absent package takes the catch branch and nothing is
        // dispatched to any installer.
        PackageInfo installedVersion;
        // Flags 0 requests only the basic package info, which is enough for versionCode.
        try {
            installedVersion =
                    ((PackageManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                            .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an ephemeral record already in SUCCESS with failed category
            // UPDATE_OLDER_VERSION_NOT_INSTALLED.
            UpdateInfo.UpdateInfoSnapshot status = UpdateInfo.newBuilder()
                    .putAll(extras)
                    .setCreatedTs(((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                    .setStateAndTs(UpdateState.SUCCESS,
                            ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                    .setFlow(UpdateInfoContract.Flow.DELETE)
                    .withPolicy(UpdateInfoContract.Policy.SILENT)
                    .setFailedCategory("UPDATE_OLDER_VERSION_NOT_INSTALLED")
                    .setEphemeral(true)
                    .build();
            // Stored with revision 0 and no modules or permissions, since there is no installed
            // version to record.
            return ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
                    .createInfo(packageName, 0, ImmutableList.of(), ImmutableSet.of(), status);
        }

        // Starts in NEW with SILENT policy; it is stored before being moved to DELETING.
        UpdateInfo.UpdateInfoSnapshot status =
                UpdateInfo.newBuilder()
                        .putAll(extras)
                        .setCreatedTs(((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                        .setStateAndTs(UpdateState.NEW,
                                ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now())
                        .setFlow(UpdateInfoContract.Flow.DELETE)
                        .withPolicy(UpdateInfoContract.Policy.SILENT)
                        .build();
        // Stored with the installed versionCode as revision, then moved to DELETING and committed
        // before dispatch, so any callback finds it in that state.
        UpdateInfo update =
                ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
                        .createInfo(
                                packageName,
                                installedVersion.versionCode,
                                ImmutableList.of(),
                                ImmutableSet.of(),
                                status);

        // Move the update to the deleting state.
        update.newEditor().setStateAndTs(UpdateState.DELETING,
                ((Clock) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CLOCK_ID, injector)).now()).commit();

        // Reads the installer API from the stored snapshot, defaulting to null when the extras
        // carried none.
        UseInstallerApi installerApi =
                update.getSnapshot().getInstallerApi((UseInstallerApi) null);
        // Only when absent is the API detected and written back, so later reads of the record see
        // the same API.
        if (installerApi == null) {
            installerApi = ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                    injector)).detectInstallerApi();
            // Committed immediately, before any installer is contacted.
            update.newEditor().setInstallerApi(installerApi).commit();
        }

        // SERVICE is asynchronous: the future's result reaches InstallCallback on the serial task
        // executor, after this method has returned.
        if (installerApi == UseInstallerApi.SERVICE) {
            Futures.addCallback(
                    ((InstallerService) ServiceLocator.getInstance(11, BindingIds.BindingKeys.INSTALLER_SERVICE, injector))
                            .delete(packageName),
                    new InstallCallback(this, update),
                    (SerialTaskExecutor) ServiceLocator.getInstance(8, BindingIds.BindingKeys.SERIAL_TASK_EXECUTOR, injector));
        } else if (installerApi == UseInstallerApi.PROVIDER_LEGACY) {
            // The preset code is what onDeleteComplete receives if deleteLegacy throws, together
            // with the caught throwable.
            int resultCode = -10001;
            // Stays null when deleteLegacy returns normally.
            Throwable errorThrowable = null;
            // PROVIDER_LEGACY is synchronous: the result is reported before this method returns.
            try {
                // Any Throwable is caught so completion is always reported on this path.
                resultCode = ((InstallerClient) ServiceLocator.getInstance(12, BindingIds.BindingKeys.INSTALLER_CLIENT,
                        injector)).deleteLegacy(packageName);
            } catch (Throwable t) {
                // Kept for the completion report rather than rethrown.
                errorThrowable = t;
            }
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).onDeleteComplete(
                    update, resultCode, null, errorThrowable);
        } else if (installerApi == UseInstallerApi.PROVIDER) {
            // PROVIDER reports its result later through the broadcast set up in
            // deleteWithProvider.
            deleteWithProvider((InstallerClient) ServiceLocator.getInstance(12, BindingIds.BindingKeys.INSTALLER_CLIENT,
                    injector), update, packageName);
        } else if (installerApi == UseInstallerApi.PROVIDER_V2) {
            // PROVIDER_V2 sends an UninstallRequest instead of a bare package name.
            deleteWithProviderV2((InstallerClient) ServiceLocator.getInstance(12, BindingIds.BindingKeys.INSTALLER_CLIENT,
                    injector), update, packageName);
        } else if (installerApi == UseInstallerApi.DEVICEOWNER) {
            // DEVICEOWNER reuses deleteWithProvider with the device-owner client looked up under
            // its own key.
            deleteWithProvider(
                    (DefaultInstallerClient) ServiceLocator.getInstance(13, BindingIds.BindingKeys.DEVICE_OWNER_INSTALLER_CLIENT,
                            injector), update, packageName);
        } else {
            // Install api is not supported, set error status.
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).onDeleteFailed(
                    update, "UPDATE_INVALID_INSTALLER_API", installerApi.name());
        }

        // For the asynchronous APIs the returned record is still in DELETING; its final state
        // arrives through the callbacks.
        return update;
    }

    /**
     * Dispatches package removal request to the installer provider.
     *
     * @param installerClient installer client
     */
    private void deleteWithProvider(
            InstallerClient installerClient, UpdateInfo update, String packageName) {
        // Explicit intent to InstallerCallbackReceiver, so the result broadcast goes only to this
        // app's receiver.
        Intent callbackIntent = new Intent();
        callbackIntent.setClass((Context) ServiceLocator.getInstance(2, BindingIds.BindingKeys.CONTEXT, injector),
                InstallerCallbackReceiver.class);
        // The action lets the receiver tell delete results apart.
        callbackIntent.setAction("delete");
        // Intent.filterEquals compares categories, so putting the update id here keeps
        // PendingIntents for different updates distinct even though all use request code 0.
        callbackIntent.addCategory(Long.toString(update.getUpdateId()));
        // The receiver reads update_id to find the record this result belongs to.
        callbackIntent.putExtra("update_id", update.getUpdateId());

        // FLAG_ONE_SHOT allows the callback to fire only once.
        PendingIntent deleteCallback =
                SecurePendingIntent.newBuilder()
                        .setIntent(callbackIntent, ((Context) ServiceLocator.getInstance(2,
                                BindingIds.BindingKeys.CONTEXT, injector)).getClassLoader())
                        
                        .getBroadcast(
                                (Context) ServiceLocator.getInstance(2, BindingIds.BindingKeys.CONTEXT, injector),
                                0,
                                PendingIntent.FLAG_ONE_SHOT);
        // Only synchronous failures are handled here; a normal result arrives later via the
        // broadcast.
        try {
            // The installer receives the IntentSender and replies through it.
            installerClient.delete(packageName, deleteCallback.getIntentSender());
        } catch (Throwable t) {
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).onDeleteComplete(
                    update, -10001, null, t);
        }
    }

    /**
     * Dispatches package removal request to the installer provider using an uninstall request.
     *
     * @param installerClient installer client
     */
    @SuppressLint("CatchGeneralException")
    private void deleteWithProviderV2(
            InstallerClient installerClient, UpdateInfo update, String packageName) {
        // Same callback setup as deleteWithProvider; only the installer call differs.
        Intent callbackIntent = new Intent();
        callbackIntent.setClass((Context) ServiceLocator.getInstance(2, BindingIds.BindingKeys.CONTEXT, injector),
                InstallerCallbackReceiver.class);
        // Same action as the other provider path, so one receiver handles both.
        callbackIntent.setAction("delete");
        // Category carries the update id so PendingIntents for separate updates stay distinct.
        callbackIntent.addCategory(Long.toString(update.getUpdateId()));
        // The receiver maps the result back to the record through this extra.
        callbackIntent.putExtra("update_id", update.getUpdateId());

        // One-shot broadcast PendingIntent, built like the one in deleteWithProvider.
        PendingIntent deleteCallback =
                SecurePendingIntent.newBuilder()
                        .setIntent(callbackIntent, ((Context) ServiceLocator.getInstance(2,
                                BindingIds.BindingKeys.CONTEXT, injector)).getClassLoader())
                        
                        .getBroadcast(
                                (Context) ServiceLocator.getInstance(2, BindingIds.BindingKeys.CONTEXT, injector),
                                0,
                                PendingIntent.FLAG_ONE_SHOT);
        // A throw from deleteV2 is reported as a completed delete with the preset result code and
        // the throwable.
        try {
            // Sends an UninstallRequest built from the package name alone.
            installerClient.deleteV2(
                    new UninstallRequest(packageName), deleteCallback.getIntentSender());
        } catch (Throwable t) {
            ((UpdateInstallerManager) ServiceLocator.getInstance(22, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER,
                    injector)).onDeleteComplete(
                    update, -10001, null, t);
        }
    }

    /**
     * This method should be invoked when package related broadcast is received.
     * It lookups all infos related to this package and triggers state consistency
     * update.
     *
     * @param packageName package name
     */
    @SuppressWarnings("unchecked")
    public void onPackageEvent(String packageName) {
        // Entry point for package broadcasts; it only ever cancels or verifies records, never
        // creates them.
        DebugLogger.debug(logTag, "onPackageEvent(): %s", packageName);

        // Fetch all associated update infos.
        UpdateInfoStore infoStore =
                (UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector);
        // AppUpdatePredicate selects the stored records related to this package.
        List<UpdateInfo> associatedUpdates =
                infoStore.filter(new AppUpdatePredicate(this, packageName));
        // Returns before querying PackageManager when no record is affected.
        if (associatedUpdates.isEmpty()) {
            DebugLogger.verbose(logTag, "onPackageEvent(): %s - no updates are affected.", packageName);
            // Nothing to reconcile.
            return;
        }

        // Retrieve new package info.
        PackageInfo newPackageInfo;
        // Lookup failure means the package is gone, and the catch branch handles every associated
        // record.
        try {
            newPackageInfo =
                    ((PackageManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                            .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Cancel active updates.
            for (UpdateInfo update : associatedUpdates) {
                // UPDATE records are cancelled; when cancelUpdate returns false the record is
                // verified instead. DELETE records are only verified, and INSTALL records are left
                // untouched in this branch.
                if (update.getFlow() == UpdateInfoContract.Flow.UPDATE) {
                    if (!((UpdateInstallerManager) ServiceLocator.getInstance(22,
                            BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                            .cancelUpdate(update, "Package was deleted.")) {
                        ((UpdateConsistencyChecker) ServiceLocator.getInstance(21,
                                BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
                                .verifyUpdate(update);
                    }
                } else if (update.getFlow() == UpdateInfoContract.Flow.DELETE) {
                    ((UpdateConsistencyChecker) ServiceLocator.getInstance(21,
                            BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
                            .verifyUpdate(update);
                }
            }
            // Returns so the version comparisons below never run without package info.
            return;
        }

        // Complete updates that the installed version already satisfies.
        for (UpdateInfo update : associatedUpdates) {
            // Only UPDATE and INSTALL records are compared with the installed version; DELETE
            // records are skipped.
            if (update.getFlow() == UpdateInfoContract.Flow.UPDATE
                    || update.getFlow() == UpdateInfoContract.Flow.INSTALL) {
                // Null when the snapshot has no release version name.
                String availableVersionName =
                        update.getSnapshot().getReleaseVersionName((String) null);
                // Example: a record at revision 120 with 125 installed is cancelled as same or
                // newer installed; when cancelUpdate returns false the record is verified instead.
                if (update.getRevision() <= newPackageInfo.versionCode) {
                    if (!((UpdateInstallerManager) ServiceLocator.getInstance(22,
                            BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                            .cancelUpdate(update, "Same or newer version was installed.")) {
                        ((UpdateConsistencyChecker) ServiceLocator.getInstance(21,
                                BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
                                .verifyUpdate(update);
                    }
                } else if (((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS,
                        injector))
                        .isHashMatching(
                                packageName,
                                availableVersionName,
                                newPackageInfo.versionName)) {
                    // Reached only when the installed versionCode is lower than the revision but
                    // isHashMatching accepts the two version names; handled like the versionCode
                    // case.
                    if (!((UpdateInstallerManager) ServiceLocator.getInstance(22,
                            BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector))
                            .cancelUpdate(update, "Same version name was installed.")) {
                        ((UpdateConsistencyChecker) ServiceLocator.getInstance(21,
                                BindingIds.BindingKeys.UPDATE_CONSISTENCY_CHECKER, injector))
                                .verifyUpdate(update);
                    }
                }
            }
        }
    }

    /**
     * Extracts update flow from release info based on its client action.
     *
     * @param release release info
     * @return corresponding update flow or null if client action cannot
     * be mapped to known flow.
     */
    private UpdateInfoContract.Flow getFlow(ReleaseInfo release) {
        // Each of the three known actions maps to the UPDATE flow; the policy is derived
        // separately in getPolicy.
        switch (release.clientAction) {
            case UPDATE_EXPLICIT_APPROVAL:
                return UpdateInfoContract.Flow.UPDATE;
            case UPDATE_AUTO_APPROVAL:
                return UpdateInfoContract.Flow.UPDATE;
            case UPDATE_NO_APPROVAL:
                return UpdateInfoContract.Flow.UPDATE;
        }
        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                .logMessage(
                "UPDATE_INVALID_CLIENT_ACTION",
                "Invalid client action: %s",
                release.clientAction);
        // Any other client action yields null after logging, and checkUpdates2 skips the release.
        return null;
    }

    /**
     * Extracts update policy from release info based on its client action.
     *
     * @param release release info
     * @return corresponding update policy or null if client action cannot
     * be mapped to known policy.
     */
    private UpdateInfoContract.Policy getPolicy(ReleaseInfo release) {
        // Maps explicit approval to EXPLICIT_APPROVAL, auto approval to AUTO_APPROVAL and no
        // approval to SILENT.
        switch (release.clientAction) {
            case UPDATE_EXPLICIT_APPROVAL:
                return UpdateInfoContract.Policy.EXPLICIT_APPROVAL;
            case UPDATE_AUTO_APPROVAL:
                return UpdateInfoContract.Policy.AUTO_APPROVAL;
            case UPDATE_NO_APPROVAL:
                return UpdateInfoContract.Policy.SILENT;
        }
        ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                .logMessage(
                "UPDATE_INVALID_CLIENT_ACTION",
                "Invalid client action: %s",
                release.clientAction);
        // Null makes checkUpdates2 skip the release, as with getFlow.
        return null;
    }

    /**
     * Returns list of modules that are managed by this release.
     *
     * @param release        release info
     * @param updateSnapshot intermediate update snapshot
     * @return list of modules or empty list if modularity is disabled
     */
    private List<UpdateModuleInfo> getReleaseModules(
            ReleaseInfo release, UpdateInfo.UpdateInfoSnapshot updateSnapshot) {
        // With modularity off no modules are tracked at all.
        if (!((ModularityGate) ServiceLocator.getInstance(18, BindingIds.BindingKeys.MODULARITY_GATE_ID, injector))
                .isModularityEnabled()) {
            // A fresh mutable list is returned each time.
            return new ArrayList<UpdateModuleInfo>();
        }

        // An unset installer API is treated as SERVICE here, so it never yields modules.
        UseInstallerApi installerApi = updateSnapshot
                .getInstallerApi(UseInstallerApi.SERVICE);

        // Only PROVIDER_V2 records carry module lists; every other API gets an empty list.
        if (installerApi != UseInstallerApi.PROVIDER_V2) {
            return new ArrayList<UpdateModuleInfo>();
        }

        // The module entries are built from the release by UpdateManagerUtils.
        return ((UpdateManagerUtils) ServiceLocator.getInstance(23, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, injector))
                .createUpdateInfos(release);
    }

    /**
     * Creates update info objects based on supplied release and info builder.
     *
     * @param release release info
     * @param builder info builder
     * @return newly created info object
     */
    private UpdateInfo createUpdateInfo(ReleaseInfo release, UpdateInfo.UpdateInfoBuilder builder) {
        // Sets the flag on the caller's builder itself, so the builder stays ephemeral for any
        // later build.
        builder.setEphemeral(true);
        // The snapshot is built once and used both for the module decision and for storage.
        UpdateInfo.UpdateInfoSnapshot status = builder.build();
        // Stored like a normal record but ephemeral, with the release's versionCode, modules and a
        // copy of its permissions.
        return ((UpdateInfoStore) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_INFO_STORE, injector))
                .createInfo(
                release.packageName, release.versionCode,
                getReleaseModules(release, status),
                ImmutableSet.copyOf(release.permissions), status);
    }

    /**
     * Checks if target SDK check is enabled via a quick experiment.
     *
     * @return true if SDK check is enabled, false otherwise
     */
    private boolean isTargetSdkCheckEnabled() {
        // Reads a quick-experiment boolean, defaulting to false, so the target SDK check is off
        // unless the experiment turns it on.
        return ((QuickExperimentProvider) ServiceLocator.getInstance(24, BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector))
                .getBoolean(0, QeParamIds.qeParamId, false);
    }
}
