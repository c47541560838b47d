/*
 * Registers the app's bindings in the table that ServiceLocator's constructor hands to configure,
 * one BindingKeys key per line mapped to a factory that fits BindingTable.Binding. bind reruns its
 * factory on every lookup, and bindSingleton builds once through the application injector and
 * keeps the result. bindToSet adds a member to a set that is rebuilt, in line order, on each
 * lookup, and declareSet lets a set with no member resolve. No factory runs while configure runs,
 * so an alias lambda may name a key bound further down, and binding one key twice throws and
 * aborts the locator's construction.
 */
package com.facebook.inject.rootmodule;

import android.content.Context;

import com.facebook.common.time.RealtimeSinceBootClock;
import com.facebook.oxygen.sdk.status.SdkStatusModule;
import com.facebook.preloads.platform.common.app.AppModule;
import com.facebook.preloads.platform.common.secret.ImplicitConversionReporter;
import com.facebook.preloads.platform.common.counters.db.CountersDatabase;
import com.facebook.preloads.platform.common.counters.db.CountersDbSpec;
import com.facebook.preloads.platform.common.counters.db.CountersSqlStorage;
import com.facebook.preloads.platform.common.counters.db.CountersTable;
import com.facebook.preloads.platform.common.counters.reporting.CountersReporter;
import com.facebook.preloads.platform.common.counters.store.CounterOperationsProvider;
import com.facebook.preloads.platform.common.counters.store.CountersStore;
import com.facebook.preloads.platform.common.deviceid.DeviceIdDebugInfo;
import com.facebook.preloads.platform.common.deviceid.DeviceIdModule;
import com.facebook.preloads.platform.common.deviceid.DeviceIdStore;
import com.facebook.preloads.platform.common.deviceid.DeviceIdWriter;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkAlarmScheduler;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkAlarmWorker;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkBootstrapReceiver;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkConfigProvider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkExecutor;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkGuard;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkGuardWorker;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkJobScheduler;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkLogReporter;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkManager;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkQueuesManager;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkQueuesModule;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkRegistry;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkSettings;
import com.facebook.preloads.platform.common.prefs.PreferenceChangeDispatcher;
import com.facebook.preloads.platform.common.prefs.SharedPreferencesModule;
import com.facebook.preloads.platform.common.prefs.store.KeyValueStore;
import com.facebook.preloads.platform.common.random.RandomModule;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperListeners;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperRegistry;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore2;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperSyncContext;
import com.facebook.preloads.platform.support.http.client.HostLoggingInterceptor;
import com.facebook.preloads.platform.support.http.client.HttpClientModule;
import com.facebook.preloads.platform.support.http.client.RestrictedModeInterceptor;
import com.facebook.preloads.platform.support.http.client.HttpClientDebugDumper;
import com.facebook.preloads.platform.support.http.method.ApiMethodCallerImpl;
import com.facebook.preloads.platform.support.http.method.MethodDebugDumper;
import com.facebook.preloads.platform.support.http.method.ApiMethodModule;
import com.facebook.preloads.platform.support.http.method.ApiMethodModules;
import com.facebook.preloads.platform.support.http.host.HostProvider;
import com.facebook.preloads.platform.support.http.method.AuthHeaderGatekeeper;
import com.facebook.preloads.platform.support.http.method.GraphDomainProvider;
import com.facebook.preloads.platform.support.http.method.GraphEndpointProvider;
import com.facebook.preloads.platform.support.http.method.SignatureVerifier;
import com.facebook.preloads.platform.support.http.qe.listeners.Http2ExposureLogger;
import com.facebook.preloads.platform.support.http.qe.listeners.Http2QeSyncer;
import com.facebook.preloads.platform.support.http.qe.prefs.Http2Prefs;
import com.facebook.preloads.platform.support.http.qe.protocol.ProtocolProvider;
import com.facebook.preloads.platform.support.http.transport.HttpResultLogger;
import com.facebook.preloads.platform.support.http.transport.HttpTransportInterceptor;
import com.facebook.preloads.platform.support.http.useragent.UserAgentProvider;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.appmanager.analytics.AnalyticsBlacklist;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;
import com.facebook.oxygen.appmanager.analytics.VersionInfoLogger;
import com.facebook.oxygen.appmanager.audit.services.AuditProvider;
import com.facebook.oxygen.appmanager.audit.services.ServicesAuditData;
import com.facebook.oxygen.appmanager.audit.services.ServicesAuditReporter;
import com.facebook.oxygen.appmanager.compat.privateapi.AppManagerDiagnosticsSource;
import com.facebook.oxygen.appmanager.compat.privateapi.PackageStatusProvider;
import com.facebook.oxygen.appmanager.configuration.preloadstate.JsonSnapshotWriter;
import com.facebook.oxygen.appmanager.configuration.preloadstate.PreloadSnapshotRegistry;
import com.facebook.oxygen.appmanager.configuration.preloadstate.SnapshotAnalyticsLogger;
import com.facebook.oxygen.appmanager.configuration.preloadstate.SnapshotStore;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.appmanager.common.oobe.OobeChecker;
import com.facebook.oxygen.appmanager.common.processaudit.ProcessAuditorCountersProvider;
import com.facebook.oxygen.appmanager.common.processaudit.ProcessAuditorImpl;
import com.facebook.oxygen.appmanager.common.processaudit.ProcessAuditorModule;
import com.facebook.oxygen.appmanager.configuration.attribution.AttributionDumper;
import com.facebook.oxygen.appmanager.configuration.attribution.SignatureWhitelist;
import com.facebook.oxygen.appmanager.configuration.birthday.BirthdayTracker;
import com.facebook.oxygen.appmanager.configuration.deviceprofile.DeviceProfileDumper;
import com.facebook.oxygen.appmanager.configuration.deviceprofile.DeviceProfileProvider;
import com.facebook.oxygen.appmanager.configuration.installerconfig.InstallerConfigSync;
import com.facebook.oxygen.appmanager.configuration.installerconfig.InstallerKillSwitches;
import com.facebook.oxygen.appmanager.configuration.oobe.OobeTracker;
import com.facebook.oxygen.appmanager.configuration.servicesync.FbServicesDeviceIdSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.FbServicesKillSwitchSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.IdentityKillSwitchSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.KillSwitchFlagsProvider;
import com.facebook.oxygen.appmanager.configuration.servicesync.PrivApiKillSwitchSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.RestrictedModeSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.SecureAuthGkSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.SecureAuthKeyRotationGkSync;
import com.facebook.oxygen.appmanager.configuration.servicesync.SupportStackRolloutSync;
import com.facebook.oxygen.appmanager.installer.InstallerFeatureFlags;
import com.facebook.oxygen.appmanager.installer.InstallerModule;
import com.facebook.oxygen.appmanager.installer.InstallerPeriodicCleanupTask;
import com.facebook.oxygen.appmanager.installer.InstallerRestrictedModeClient;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.appmanager.installer.SetPackageStateHelper;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.PartnerCondition;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.FirstPartyExitCondition;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.ManagedAppScanner;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeChangeLogger;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeModule;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetDetector;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetStore;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.NoManagedAppPeriodicWork;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RevertToRestrictedModeAnalyticsLogger;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RevertToRestrictedModeChecker;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.SoftRestrictedModePeriodicChecks;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.SoftRestrictedModeSync;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetManager;
import com.facebook.oxygen.appmanager.common.verification.VrSignatureVerifierConfig;
import com.facebook.oxygen.appmanager.common.verification.ZipCompatVerifierConfig;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeFlagsProvider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.GatekeeperQueryRequest;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.config.SoftRestrictedModeConfig;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsDumper;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.SystemPropertiesAccessor;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.experiments.RestrictedModeExperiments;
import com.facebook.oxygen.appmanager.configuration.sim.SimListenerDispatcher;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.counters.CounterFlags;
import com.facebook.oxygen.appmanager.counters.CountersLogger;
import com.facebook.oxygen.appmanager.counters.CountersModule;
import com.facebook.oxygen.appmanager.counters.CountersReportingTask;
import com.facebook.oxygen.appmanager.modules.api.ModuleDownloadTracker;
import com.facebook.oxygen.appmanager.modules.api.ModuleUpdateListener;
import com.facebook.oxygen.appmanager.modules.api.ModulesApiKillSwitch;
import com.facebook.oxygen.appmanager.modules.api.ModulesCallerVerifier;
import com.facebook.oxygen.appmanager.modules.api.flags.ApiFlags;
import com.facebook.oxygen.appmanager.modules.api.session.CancelHandler;
import com.facebook.oxygen.appmanager.modules.api.session.CreateSessionHandler;
import com.facebook.oxygen.appmanager.modules.api.session.ModuleFileHandler;
import com.facebook.oxygen.appmanager.modules.api.session.ModuleSessionStateFactory;
import com.facebook.oxygen.appmanager.modules.api.session.SessionStateHandler;
import com.facebook.oxygen.appmanager.modules.api.session.SessionStatesHandler;
import com.facebook.oxygen.appmanager.modules.api.session.StartSessionHandler;
import com.facebook.oxygen.appmanager.modules.debug.ModulesDumper;
import com.facebook.oxygen.appmanager.download.AuthTokenConfigProvider;
import com.facebook.oxygen.appmanager.download.DownloadCallbackWorker;
import com.facebook.oxygen.appmanager.download.DownloadCompleteDispatcher;
import com.facebook.oxygen.appmanager.download.DownloadCompleteNotifier;
import com.facebook.oxygen.appmanager.download.DownloadDebugDumper;
import com.facebook.oxygen.appmanager.download.DownloadedFileConsistencyChecker;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.api.android.AndroidDownloadManager;
import com.facebook.oxygen.appmanager.download.api.android.DefaultDownloadRequestFactory;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadManager;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadModule;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadProgressDispatcher;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystRequestFactory;
import com.facebook.oxygen.appmanager.download.database.DownloadExtrasTable;
import com.facebook.oxygen.appmanager.download.database.DownloadsDatabase;
import com.facebook.oxygen.appmanager.download.database.MultifileExtrasTable;
import com.facebook.oxygen.appmanager.download.extras.DownloadExtrasIds;
import com.facebook.oxygen.appmanager.download.extras.ExtrasStore;
import com.facebook.oxygen.appmanager.download.extras.MultifileDownloadIds;
import com.facebook.oxygen.appmanager.download.flags.MultifileDownloadFlag;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadCompleteDispatcher;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadConsistencyChecker;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadObserverRegistry;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadRecorder;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileSingleDownloadCompleteDispatcher;
import com.facebook.oxygen.appmanager.installapi.InstallApiHandler;
import com.facebook.oxygen.appmanager.installapi.gating.InstallApiGate;
import com.facebook.oxygen.appmanager.installapi.gating.InstallApiSetup;
import com.facebook.oxygen.appmanager.installapi.qeconfig.loader.QeConfigLoader;
import com.facebook.oxygen.appmanager.installer.tritium.token.update.TokenUpdateScheduler;
import com.facebook.oxygen.appmanager.ui.blocking.ApiBlocker;
import com.facebook.oxygen.sdk.app.auth.url.AuthUrlProvider;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionModule;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore;
import com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilterer;
import com.facebook.oxygen.appmanager.protocol.release.AppInfoMethod;
import com.facebook.oxygen.appmanager.protocol.release.DeviceCountMethod;
import com.facebook.oxygen.appmanager.protocol.release.DeviceInfoRequestFactory;
import com.facebook.oxygen.appmanager.protocol.release.EligibilityTokenMethod;
import com.facebook.oxygen.appmanager.protocol.release.FileHashMethod;
import com.facebook.oxygen.appmanager.protocol.release.FirstPartyReportMethod;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseDeviceRequestFactory;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseQueryBuilder;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseQueryRequestFactory;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseTagsMethod;
import com.facebook.oxygen.appmanager.protocol.release.RequestBuilder;
import com.facebook.oxygen.appmanager.protocol.release.StubMapRequest;
import com.facebook.oxygen.appmanager.ui.experiments.LoggingFlags;
import com.facebook.oxygen.appmanager.appupdate.AppUpdateKillSwitchProvider;
import com.facebook.oxygen.appmanager.appupdate.AppUpdateManager;
import com.facebook.oxygen.appmanager.autorevert.AutoRevertAnalyticsLogger;
import com.facebook.oxygen.appmanager.autorevert.GatekeeperRevertable;
import com.facebook.oxygen.appmanager.autorevert.RevertableFreshnessFlags;
import com.facebook.oxygen.appmanager.autorevert.RevertableFreshnessReporter;
import com.facebook.oxygen.appmanager.compression.CompressionDebugInfo;
import com.facebook.oxygen.appmanager.compression.CompressionKillSwitchProvider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.compression.ZSTDNativeLibrary;
import com.facebook.oxygen.appmanager.compression.ZstdCompressor;
import com.facebook.oxygen.appmanager.update.analytics.UpdateConsistencyCheckLogger;
import com.facebook.oxygen.appmanager.update.analytics.DownloadQueueAnalyticsLogger;
import com.facebook.oxygen.appmanager.update.analytics.UpdateInfoAnalyticsLogger;
import com.facebook.oxygen.appmanager.update.approval.ApprovalListenerDispatcher;
import com.facebook.oxygen.appmanager.update.approval.PackagePermissionResolver;
import com.facebook.oxygen.appmanager.update.approval.UpdateApprovalManager;
import com.facebook.oxygen.appmanager.update.blacklist.BlacklistManager;
import com.facebook.oxygen.appmanager.update.blacklist.BlacklistPreloadProvider;
import com.facebook.oxygen.appmanager.update.blacklist.storage.BlacklistDatabase;
import com.facebook.oxygen.appmanager.update.blacklist.storage.BlacklistDbHelper;
import com.facebook.oxygen.appmanager.update.blacklist.storage.BlacklistStorage;
import com.facebook.oxygen.appmanager.update.blacklist.storage.BlacklistTableDefinition;
import com.facebook.oxygen.appmanager.update.cleanup.SandboxedFilesCleaner;
import com.facebook.oxygen.appmanager.update.cleanup.UpdateDownloadFilter;
import com.facebook.oxygen.appmanager.update.dump.UpdateInfoDumper;
import com.facebook.oxygen.appmanager.update.experiment.UpdateExperimentGate;
import com.facebook.oxygen.appmanager.update.flags.ModulesFlagSupplier;
import com.facebook.oxygen.appmanager.update.util.ApkInspector;
import com.facebook.oxygen.appmanager.update.util.ModularityGate;
import com.facebook.oxygen.appmanager.update.util.SafeFileNameUtil;
import com.facebook.oxygen.appmanager.update.core.ApkFileManager;
import com.facebook.oxygen.appmanager.update.core.ApkVerifier;
import com.facebook.oxygen.appmanager.update.core.DeleteQueueStage;
import com.facebook.oxygen.appmanager.update.core.DeleteStage;
import com.facebook.oxygen.appmanager.update.core.DeleteVerifyStage;
import com.facebook.oxygen.appmanager.update.core.InstallScheduler;
import com.facebook.oxygen.appmanager.update.core.ModulesManager;
import com.facebook.oxygen.appmanager.update.core.PackageUpdatedListener;
import com.facebook.oxygen.appmanager.update.core.PostDownloadProcessor;
import com.facebook.oxygen.appmanager.update.core.QueueStageProvider;
import com.facebook.oxygen.appmanager.update.core.SandboxUtils;
import com.facebook.oxygen.appmanager.update.core.SerialTaskExecutor;
import com.facebook.oxygen.appmanager.update.core.ServiceFutureManager;
import com.facebook.oxygen.appmanager.update.core.TritiumCallbackReceiver;
import com.facebook.oxygen.appmanager.update.core.TritiumReceiverToggler;
import com.facebook.oxygen.appmanager.update.core.UpdateApprover;
import com.facebook.oxygen.appmanager.update.core.UpdateConsistencyChecker;
import com.facebook.oxygen.appmanager.update.core.UpdateDownloadManager;
import com.facebook.oxygen.appmanager.update.core.UpdateDownloadedListener;
import com.facebook.oxygen.appmanager.update.core.UpdateEligibility;
import com.facebook.oxygen.appmanager.update.core.UpdateFlowDispatcher;
import com.facebook.oxygen.appmanager.update.core.UpdateInstaller;
import com.facebook.oxygen.appmanager.update.core.UpdateInstallerManager;
import com.facebook.oxygen.appmanager.update.core.UpdateManager;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.core.UpdateManagerUtils;
import com.facebook.oxygen.appmanager.update.core.UpdateMultiFileDownloadedListener;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceListenerDispatcher;
import com.facebook.oxygen.appmanager.update.core.UpdateStarter;
import com.facebook.oxygen.appmanager.update.core.UpdateVerifier;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueInfoListener;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueTokenListener;
import com.facebook.oxygen.appmanager.update.queue.DownloadQueueManager;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.sdk.app.install.client.SdkAppClient;
import com.facebook.oxygen.appmanager.update.controlrules.UpdateControlRulesManager;
import com.facebook.oxygen.appmanager.update.controlrules.killswitch.KillSwitchDefaults;
import com.facebook.oxygen.appmanager.update.database.UpdateDatabaseHelper;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.database.UpdateSchemaProvider;
import com.facebook.oxygen.appmanager.update.database.UpdateStoreSchemaProvider;
import com.facebook.oxygen.appmanager.update.database2.ModulesExtrasPart;
import com.facebook.oxygen.appmanager.update.database2.ModulesPart;
import com.facebook.oxygen.appmanager.update.database2.PermissionPart;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase;
import com.facebook.oxygen.appmanager.update.database2.UpdatesExtrasPart;
import com.facebook.oxygen.appmanager.update.database2.UpdatesPart;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListenerDispatcher;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfoFactory;
import com.facebook.oxygen.appmanager.update.info.PausedDownloadTracker;
import com.facebook.oxygen.appmanager.common.packagequery.counters.PackageQueryCounter;
import com.facebook.oxygen.appmanager.common.packagequery.counters.PackageQueryCounterModule;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.analytics.AnalyticsModule;
import com.facebook.oxygen.common.analytics.CompositeFilter;
import com.facebook.oxygen.common.analytics.NetworkTypeProvider;
import com.facebook.oxygen.common.analytics.VersionSource;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.database.DatabaseThreadGuardImpl;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.debug.LogLevelController;
import com.facebook.oxygen.common.debug.OxpLogFlusher;
import com.facebook.oxygen.common.debug.OxpLogModule;
import com.facebook.oxygen.common.errorreporting.ErrorReporterModule;
import com.facebook.oxygen.common.errorreporting.OxpErrorReporterImpl;
import com.facebook.oxygen.common.errorreporting.acra.PersistentCustomDataStore;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.executors.factory.ThreadPoolExecutorFactory;
import com.facebook.oxygen.common.executors.mainthread.MainThreadCheckerImpl;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcerImpl;
import com.facebook.oxygen.appmanager.app.installer.InstallerPackageGatekeepers;
import com.facebook.oxygen.appmanager.app.installer.InstallerPackageHandler;
import com.facebook.oxygen.appmanager.errorreporting.InitFailureLogger;
import com.facebook.oxygen.common.init.InitDebugDumper;
import com.facebook.oxygen.common.init.InitEventDispatcher;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.init.listeners.InitFlowTracer;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.oxygen.common.network.NetworkChecker;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeDebugDumper;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModuleBase;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.util.memory.DeviceMemory;
import com.facebook.oxygen.common.util.network.NetworkUtil;
import com.facebook.oxygen.common.activity.ActivityListenerDispatcher;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.androidx.workmanager.config.WorkManagerExperiment;
import com.facebook.oxygen.common.boot.BootCompleteWorker;
import com.facebook.oxygen.common.diagnostics.DiagnosticsDumper;
import com.facebook.oxygen.common.diagnostics.api.DumpModule;
import com.facebook.oxygen.common.diagnostics.dump.AndroidBuildSource;
import com.facebook.oxygen.common.diagnostics.dump.AppBuildSource;
import com.facebook.oxygen.common.diagnostics.dump.HealthStatsSource;
import com.facebook.oxygen.common.diagnostics.dump.PackageInfoCommand;
import com.facebook.oxygen.common.diagnostics.dump.SharedPrefsCommand;
import com.facebook.oxygen.common.diagnostics.dump.ThreadsCommand;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeSource;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeState;
import com.facebook.oxygen.common.downloadmanager.DownloadManagerExperimentListener;
import com.facebook.oxygen.common.downloadmanager.DownloadManagerModule;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadRecovery;
import com.facebook.oxygen.common.fragment.FragmentListenerDispatcher;
import com.facebook.oxygen.common.jobqueue.JobQueueManager;
import com.facebook.oxygen.common.jobscheduler.JobSchedulerHelper;
import com.facebook.oxygen.common.packages.cache.PackageInfoCache;
import com.facebook.oxygen.common.packages.cache.PackageInfoCacheConfig;
import com.facebook.oxygen.common.packages.cache.PackageInfoCacheListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageEventListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageInitializer;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListenerDispatcher;
import com.facebook.oxygen.common.packages.delta.DeltaPackageTracker;
import com.facebook.oxygen.common.packages.delta.DeltaPackageWorker;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packages.event.fused.FusedGate;
import com.facebook.oxygen.common.packages.event.fused.FusedManifestPackageEventListener;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListenerDispatcher;
import com.facebook.oxygen.common.packages.event.fused.FusedRegisteredPackageEventListener;
import com.facebook.oxygen.common.packages.event.manifest.ManifestPackageEventWorker;
import com.facebook.oxygen.common.packages.event.manifest.ManifestPackageListenerDispatcher;
import com.facebook.oxygen.common.packages.event.registered.RegisteredPackageEventReceiver;
import com.facebook.oxygen.common.packages.event.registered.RegisteredPackageEventRegistrar;
import com.facebook.oxygen.common.packages.event.registered.RegisteredPackageEventWorker;
import com.facebook.oxygen.common.packages.event.registered.RegisteredPackageListenerDispatcher;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageReplacedWorker;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedDispatcher;
import com.facebook.oxygen.appmanager.apphealth.analytics.AppHealthGatekeepers;
import com.facebook.oxygen.appmanager.apphealth.analytics.AppHealthReporter;
import com.facebook.oxygen.appmanager.apphealth.battery.BatteryAppHealthStats;
import com.facebook.oxygen.appmanager.apphealth.battery.BatteryStatsReader;
import com.facebook.oxygen.appmanager.apphealth.checks.AppHealthChecker;
import com.facebook.oxygen.appmanager.apphealth.network.NetworkStateProvider;
import com.facebook.oxygen.appmanager.apphealth.network.NetworkUsage;
import com.facebook.oxygen.appmanager.apphealth.network.NetworkUsageStatsProvider;
import com.facebook.oxygen.appmanager.apphealth.oem.SamsungWarningConfigProvider;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckGatekeeper;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckJobScheduler;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckLogger;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckPeriodicWorker;
import com.facebook.oxygen.appmanager.connectivity.ConnectivityCheckStore;
import com.facebook.oxygen.appmanager.crashmanager.CrashReportKillSwitchGatekeeper;
import com.facebook.oxygen.appmanager.errorreporting.CrashReportCustomFields;
import com.facebook.oxygen.appmanager.errorreporting.UncaughtHandlerInstaller;
import com.facebook.oxygen.appmanager.errorreporting.ExperimentsStartupReporter;
import com.facebook.oxygen.appmanager.modules.common.AppModuleUtil;
import com.facebook.oxygen.appmanager.diagnostics.BuildInfoDiagnostic;
import com.facebook.oxygen.appmanager.diagnostics.FirstPartyPackagesDiagnostic;
import com.facebook.oxygen.appmanager.diagnostics.LocaleDiagnostic;
import com.facebook.oxygen.appmanager.diagnostics.PackageInfoDumper;
import com.facebook.oxygen.appmanager.diagnostics.PreloadSdkDiagnostic;
import com.facebook.oxygen.appmanager.diagnostics.ReleaseInfoDiagnostic;
import com.facebook.oxygen.appmanager.scheduler.SchedulerDispatcher;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;
import com.facebook.oxygen.appmanager.scheduler.UpdatePeriodicCheck;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerAnalyticsLogger;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.scheduler.a.UpdateIntervalProvider;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutFlagsProvider;
import com.facebook.oxygen.appmanager.scheduler.b.RolloutGate;
import com.facebook.oxygen.appmanager.scheduler.schedulers.alarmmanager.AlarmManagerScheduler;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerScheduler;

import com.facebook.oxygen.appmanager.firstparty.crashreporter.CallerVerifier;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataSchema;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataStorage;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.CrashReporterDatabase;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.CrashReporterTable;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsDatabase;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsSchema;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage;
import com.facebook.oxygen.appmanager.firstparty.managedapps.SettingsTable;
import com.facebook.oxygen.appmanager.firstparty.settings.FirstPartySignatureVerifier;
import com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsListenerDispatcher;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsDatabase;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsSchemaHelper;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.firstparty.tos.PassiveManagedAppsCondition;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosStateRefresher;
import com.facebook.oxygen.appmanager.firstparty.xapp_qe.XAppQeParameterProvider;
import com.facebook.oxygen.appmanager.firstparty.settings.FirstPartyForceSyncManager;
import com.facebook.oxygen.appmanager.firstparty.settings.FirstPartyForceSyncWorker;
import com.facebook.oxygen.appmanager.firstparty.settings.FirstPartySettingsDumper;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectComponentToggler;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectExperiments;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectGate;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectInitializer;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectLogger;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectUpdateListener;
import com.facebook.oxygen.appmanager.nekodirect.service.DownloadTracker;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectCancelOperation;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectCursorProvider;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectDeleteOperation;
import com.facebook.oxygen.appmanager.nekodirect.service.NekoDirectInstallOperation;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectVerifier;
import com.facebook.oxygen.appmanager.thirdparty.settings.ThirdPartySettingsStore;
import com.facebook.oxygen.appmanager.thirdparty.verification.ThirdPartyFilter;
import com.facebook.oxygen.appmanager.sso.AuthReceiverRegistry;
import com.facebook.oxygen.appmanager.sso.SsoInitializer;
import com.facebook.oxygen.appmanager.sso.SsoPackageListener;
import com.facebook.oxygen.appmanager.sso.SsoRestrictedModeListener;
import com.facebook.oxygen.appmanager.sso.SsoSessionInfoFetcher;
import com.facebook.oxygen.appmanager.sso.SsoSessionManager;
import com.facebook.oxygen.appmanager.sso.SsoSessionWorker;
import com.facebook.oxygen.appmanager.sso.method.SsoAuthMethod;
import com.facebook.oxygen.appmanager.sso.method.TrustedDogfooderMethod;
import com.facebook.oxygen.appmanager.ui.experiments.ThemeFlags;
import com.facebook.oxygen.appmanager.bleach.BleachEventFilter;
import com.facebook.oxygen.appmanager.bleach.BleachFlags;
import com.facebook.oxygen.appmanager.bleach.BleachModule;
import com.facebook.oxygen.appmanager.bleach.BleachSchemaLoader;
import com.facebook.oxygen.appmanager.dogfooder.AppCredentials;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderCredentials;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderTokenInvalidator;
import com.facebook.oxygen.appmanager.webinstall.ComponentStatePeriodicWork;
import com.facebook.oxygen.appmanager.webinstall.WebInstallGate;
import com.facebook.oxygen.appmanager.webinstall.WebInstallGatekeeperProvider;
import com.facebook.oxygen.appmanager.webinstall.WebInstallManager;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateA;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateB;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateC;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateD;
import com.facebook.oxygen.appmanager.phoenix.PhoenixPrefs;
import com.facebook.oxygen.appmanager.phoenix.analytics.UpdateAnalytics;
import com.facebook.oxygen.appmanager.phoenix.config.KillswitchConfigProvider;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfigHandler;
import com.facebook.oxygen.appmanager.phoenix.config.experimentsync.PhoenixExperimentSync;
import com.facebook.oxygen.appmanager.phoenix.config.qe.PhoenixQeConfig;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixExperiment;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixManager;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.appmanager.phoenix.core.TritiumInstallUpdateHandler;
import com.facebook.oxygen.appmanager.phoenix.download.PendingUpdateFilter;
import com.facebook.oxygen.appmanager.phoenix.download.PhoenixDownloadListener;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.ManagedPackageStore;
import com.facebook.oxygen.appmanager.phoenix.store.PreviousAttemptStore;
import com.facebook.oxygen.appmanager.universalstub.RedirectionFlagProvider;
import com.facebook.oxygen.appmanager.universalstub.StubAppsPackageListener;
import com.facebook.oxygen.appmanager.universalstub.StubAppsPackageUpdateInfoListener;
/**
 * The binding table of the app: for each key of BindingIds.BindingKeys, the factory the code
 * already has for it.
 *
 * How a part adds its bindings: in its own section below (one per part, so parts don't edit the
 * same lines), one line per key, calling the factory of the class or module:
 *   b.bind(BindingKeys.X, (injector, ctx) -> Foo.create(injector, ctx));         new per lookup
 *   b.bindSingleton(BindingKeys.X, (injector, ctx) -> FooModule.provideX(injector, ctx));
 *   b.bindToSet(BindingKeys.XS, (injector, ctx) -> Bar.getInstance(injector));   one element
 *   b.declareSet(BindingKeys.XS);                                                may stay empty
 * Classes whose create() already keeps a single instance need no bindSingleton. Alias keys of one
 * binding (X, X_ID, x ...) are bound once and their callers pointed at one name. A key used but
 * bound nowhere fails at lookup with its name.
 */
public class AppRootModule extends InjectionModule {

  /**
   * Each method reference below must accept (InjectionContext, Object), or wider parameter types,
   * and return a value, because it is adapted to Binding.create. BindingTable passes null as the
   * second argument on all three of its paths, so ctx is null in every factory here. For the same
   * reason, a factory shared by several keys cannot tell which key was asked for.
   */
  @Override
  public void configure(final BindingTable b) {
    // Both are plain binds, so the provider reruns on each lookup and receives the injector that
    // asked. When CONTEXT is looked up from inside a singleton's factory, that injector is the one
    // getApplicationInjector() returned, not the original caller's.
    b.bind(BindingKeys.CONTEXT_PROVIDER_ID, ContextProviders::provideRootContext);
    b.bind(BindingKeys.CONTEXT, ContextProviders::provideContextFromScope);

    // Plain bind keeps nothing in the table, so each lookup of these keys reruns the factory.
    // Whether callers share one orchestrator, dispatcher or gate therefore depends only on what
    // create and getInstance return.
    b.bind(BindingKeys.INIT_ORCHESTRATOR, InitOrchestrator::create);
    b.bind(BindingKeys.initDispatcher, InitEventDispatcher::create);
    // initGate and INIT_GATE (further down) are separate entries with the same factory. Neither
    // looks up the other; each calls InitGate.getInstance itself.
    b.bind(BindingKeys.initGate, InitGate::getInstance);
    // A set key needs an entry for its lookup to succeed; otherwise getInstance throws
    // ProvisioningException naming the key. declareSet creates an empty set entry. A later
    // bindToSet on the same key appends to it, and a declareSet after a bindToSet does nothing
    // because the entry already exists.
    b.declareSet(BindingKeys.highPriorityInitializers);
    // lowPriorityInitializers collects members from many sections below. A lookup calls each
    // member's factory in the order these lines run and returns an unmodifiable LinkedHashSet, so
    // two members that are equal objects collapse into one.
    b.declareSet(BindingKeys.lowPriorityInitializers);
    // exceptionHandlers has no declareSet, because the first bindToSet on an unknown key creates
    // the set entry itself. bindToSet throws IllegalStateException if the key was already bound
    // with bind or bindSingleton.
    b.bindToSet(BindingKeys.exceptionHandlers, InitFailureLogger::create);
    // One factory feeds three sets, and each set lookup calls InitFlowTracer.getInstance
    // separately. The three sets share one tracer only if getInstance returns the same object each
    // time.
    b.bindToSet(BindingKeys.initListeners, InitFlowTracer::getInstance);
    b.bindToSet(BindingKeys.highPriorityListeners, InitFlowTracer::getInstance);
    b.bindToSet(BindingKeys.lowPriorityListeners, InitFlowTracer::getInstance);
    // First member of DUMPABLE_SET_ID. Dumpers are added throughout the method, and every lookup
    // of the set builds all of them again, in line order.
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, InitDebugDumper::create);
    // The low-priority set iterates in the order of its bindToSet lines, so
    // InstallerPackageHandler comes out first and members added below follow it.
    b.bindToSet(BindingKeys.lowPriorityInitializers, InstallerPackageHandler::createInstance);
    // First member of FLAG_SUPPLIERS, so this line creates the set. Flag suppliers from many later
    // sections append to it, and each set lookup reruns every one of their factories.
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, InstallerPackageGatekeepers::createInstance);

    // The executor and handler keys are plain binds. Each lookup reruns the ExecutorsModule
    // provider with the asking injector and the table caches none of them, so any sharing of
    // threads or pools is the provider's own.
    b.bind(BindingKeys.uiLooper, ExecutorsModule::provideMainLooper);
    b.bind(BindingKeys.uiHandler, ExecutorsModule::provideUiHandler);
    b.bind(BindingKeys.nonUiHandlerThread, ExecutorsModule::provideNonUiHandlerThread);
    b.bind(BindingKeys.nonUiLooper, ExecutorsModule::provideNonUiLooper);
    b.bind(BindingKeys.backgroundHandler, ExecutorsModule::provideNonUiHandler);
    b.bind(BindingKeys.threadPool, ExecutorsModule::provideSharedThreadPool);
    b.bind(BindingKeys.defaultExecutor, ExecutorsModule::provideDefaultExecutor);
    b.bind(BindingKeys.foregroundExecutor, ExecutorsModule::provideForegroundExecutor);
    // BACKGROUND_EXECUTOR, EXECUTOR and EXECUTOR_SERVICE are distinct keys with distinct
    // providers. Pointing one at another needs an alias lambda, because binding a key a second
    // time throws "Bound twice".
    b.bind(BindingKeys.BACKGROUND_EXECUTOR, ExecutorsModule::provideBackgroundExecutor);
    b.bind(BindingKeys.EXECUTOR, ExecutorsModule::provideExecutor);
    b.bind(BindingKeys.EXECUTOR_SERVICE, ExecutorsModule::provideBackgroundExecutorService);
    b.bind(BindingKeys.UI_EXECUTOR, ExecutorsModule::provideLooperClockExecutor);
    b.bind(BindingKeys.clockExecutor, ExecutorsModule::provideClockHandlerExecutor);
    b.bind(BindingKeys.SCHEDULED_EXECUTOR_SERVICE, ExecutorsModule::provideSharedScheduledExecutor);
    b.bind(BindingKeys.serialExecutor, ExecutorsModule::provideSerialExecutor);
    b.bind(BindingKeys.serialExecutorService, ExecutorsModule::provideSerialExecutorService);
    // These keys go through ExecutorsModule, while the _IMPL keys a few lines down call the
    // implementation classes' getInstance directly. They are separate entries, not aliases of each
    // other.
    b.bind(BindingKeys.MAIN_THREAD_CHECKER, ExecutorsModule::provideDispatchSource);
    b.bind(BindingKeys.THREAD_ENFORCER, ExecutorsModule::provideExecutionSource);
    b.bind(BindingKeys.THREAD_POOL_EXECUTOR_FACTORY, ThreadPoolExecutorFactory::getInstance);
    b.bind(BindingKeys.MAIN_THREAD_CHECKER_IMPL, MainThreadCheckerImpl::getInstance);
    b.bind(BindingKeys.THREAD_ENFORCER_IMPL, ThreadEnforcerImpl::getInstance);
    // There are three error-reporting keys, each a separate plain bind: ERROR_LOGGER goes through
    // ErrorReporterModule, OXP_ERROR_REPORTER_IMPL through the implementation, and
    // errorReportingPrimaryId through the logging module.
    b.bind(BindingKeys.ERROR_LOGGER, ErrorReporterModule::provideErrorReporter);
    b.bind(BindingKeys.OXP_ERROR_REPORTER_IMPL, OxpErrorReporterImpl::provideInstance);
    b.bind(BindingKeys.errorReportingPrimaryId, ErrorReportingModule::getErrorReporter);
    b.bind(BindingKeys.SOFT_ERROR_SAMPLING_ENABLED, ErrorReporterModule::provideSoftErrorEnabled);
    // The module's other soft-error flags share its default: off.
    b.bind(BindingKeys.SOFT_ERROR_FAIL_HARDER, ErrorReporterModule::provideSoftErrorEnabled);
    b.bind(BindingKeys.SOFT_ERROR_RETHROW_ON_FAILURE, ErrorReporterModule::provideSoftErrorEnabled);
    // Built once, on the first lookup, with the application injector inside enterScope/exitScope,
    // then returned to every later lookup from any injector. If create throws, built stays false
    // and the finally still exits the scope, so the next lookup tries again.
    b.bindSingleton(BindingKeys.PERSISTENT_CUSTOM_DATA_STORE, PersistentCustomDataStore::create);
    b.bind(BindingKeys.OXP_LOG, OxpLogModule::provideOxpLog);
    b.bind(BindingKeys.LOG_LEVEL_CONTROLLER, LogLevelController::getInstance);
    // The log implementation goes in first; the stored log level then applies to it.
    b.bindToSet(BindingKeys.highPriorityInitializers, OxpLogFlusher::getInstance);
    // The set keeps insertion order. Swapping this line with the one above changes the order in
    // which the two initializers come out of highPriorityInitializers.
    b.bindToSet(BindingKeys.highPriorityInitializers, LogLevelController::getInstance);
    // This line runs before PREFERENCE_KEY_WATCHERS is declared further down, so the bindToSet
    // here creates the set. The later declareSet finds the entry and leaves it as is.
    b.bindToSet(BindingKeys.PREFERENCE_KEY_WATCHERS, LogLevelController.LogLevelPreloader::getInstance);
    // DebugLogger's tag prefix, as the application sets it before the injector exists.
    b.bind(BindingKeys.LOG_WRITER,
        (injector, ctx) -> ContextProviders.getApplicationContext(injector).getPackageName());
    b.bind(BindingKeys.INTENT_LOGGER, IntentLogger::initInstance);
    // RESTRICTED_MODE_CONTROLLER resolves through RestrictedModuleBase.provide and the _IMPL key
    // through the implementation's create. The high-priority initializer below calls getInstance
    // instead, so it goes through neither key.
    b.bind(BindingKeys.RESTRICTED_MODE_CONTROLLER, RestrictedModuleBase::provide);
    b.bind(BindingKeys.RESTRICTED_MODE_CONTROLLER_IMPL, RestrictedModeControllerImpl::create);
    b.bind(BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER, RestrictedModeManager::create);
    // Declared before it has any member. Restricted-mode listeners are added in later sections
    // (reset detector, snapshot logger, syncs, ToS refresher, SSO), and the set still resolves,
    // empty, if all of those lines go.
    b.declareSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, RestrictedModeDebugDumper::create);
    // This is a lambda because getInstance takes only the injector, so a method reference would
    // not match Binding.create's two parameters. ctx, null here anyway, is dropped.
    b.bindToSet(BindingKeys.highPriorityInitializers,
        (injector, ctx) -> RestrictedModeControllerImpl.getInstance(injector));
    b.bind(BindingKeys.DATABASE_THREAD_GUARD, DatabaseThreadGuardModule::provideInstance);
    b.bind(BindingKeys.DATABASE_THREAD_GUARD_IMPL, DatabaseThreadGuardImpl::provideInstance);
    // Singleton: the first lookup builds it under the application injector, and every later lookup
    // from any scope gets that same object. NETWORK_CHECKER on the next line is a plain bind and
    // is rebuilt on each lookup.
    b.bindSingleton(BindingKeys.NETWORK_EXCEPTION_MANAGER, NetworkExceptionManager::create);
    b.bind(BindingKeys.NETWORK_CHECKER, NetworkChecker::create);
    b.bind(BindingKeys.FLUENT_CALLBACKS_ID, FluentCallbacks::create);
    b.bind(BindingKeys.NETWORK_UTIL, NetworkUtil::getInstance);
    b.bind(BindingKeys.DEVICE_MEMORY, DeviceMemory::getInstance);
    // The lambda ignores both arguments, so every lookup gets a new HiddenApiChecker from its
    // no-arg constructor.
    b.bind(BindingKeys.HIDDEN_API_CHECKER, (injector, ctx) -> new HiddenApiChecker());
    b.bind(BindingKeys.PACKAGE_STATUS_PROVIDER, PackageStatusProvider::getInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, AppManagerDiagnosticsSource::getInstance);
    // System services are all plain binds. Each lookup reruns the SystemServiceModule provider
    // with the asking injector, so inside a singleton's build they resolve through the application
    // injector.
    b.bind(BindingKeys.JOB_SCHEDULER, SystemServiceModule::provideJobScheduler);
    b.bind(BindingKeys.ALARM_MANAGER, SystemServiceModule::provideAlarmManager);
    b.bind(BindingKeys.PACKAGE_MANAGER, SystemServiceModule::providePackageManager);
    b.bind(BindingKeys.CONNECTIVITY_MANAGER, SystemServiceModule::provideConnectivityManager);
    b.bind(BindingKeys.NOTIFICATION_MANAGER, SystemServiceModule::provideNotificationManager);
    b.bind(BindingKeys.LAYOUT_INFLATER, SystemServiceModule::provideLayoutInflater);
    b.bind(BindingKeys.DOWNLOAD_MANAGER, SystemServiceModule::provideDownloadManager);
    b.bind(BindingKeys.TELEPHONY_MANAGER, SystemServiceModule::provideTelephonyManager);
    b.bind(BindingKeys.NETWORK_INFO, SystemServiceModule::provideNetworkInfo);
    b.bind(BindingKeys.POWER_MANAGER, SystemServiceModule::providePowerManager);
    b.bind(BindingKeys.CONTENT_RESOLVER, SystemServiceModule::provideContentResolver);
    b.bind(BindingKeys.WIFI_MANAGER_PROVIDER_ID, SystemServiceModule::provideWifiManager);
    b.bind(BindingKeys.ACTIVITY_MANAGER, SystemServiceModule::provideActivityManager);
    // The listener the package manager reports to (its counters are the config part's).
    b.bind(BindingKeys.PACKAGE_ACCESS_LISTENER, PackageQueryCounterModule::getInstance);
    b.bind(BindingKeys.PACKAGE_QUERY_COUNTER, PackageQueryCounter::getInstance);
    // Two logger keys on different factories: ANALYTICS_LOGGER_ID calls
    // AnalyticsLogger.createInstance, and ANALYTICS2_LOGGER_ID goes through AnalyticsModule.
    // ANALYTICS_LOGGER_PROVIDER_ID and EVENT_LOGGER further down are aliases of the first.
    b.bind(BindingKeys.ANALYTICS_LOGGER_ID, AnalyticsLogger::createInstance);
    b.bind(BindingKeys.ANALYTICS2_LOGGER_ID, AnalyticsModule::provideAnalyticsLogger);
    b.bind(BindingKeys.STRUCTURED_LOGGER_ID, AnalyticsModule::provideLazyStructuredLogger);
    // FILTER_ID and COMPOSITE_FILTER_ID are separate entries. FILTER_ID runs the module's
    // provideCompositeFilter and COMPOSITE_FILTER_ID runs CompositeFilter.createInstance, so
    // neither lookup reaches the other.
    b.bind(BindingKeys.FILTER_ID, AnalyticsModule::provideCompositeFilter);
    b.bind(BindingKeys.COMPOSITE_FILTER_ID, CompositeFilter::createInstance);
    // CLOCK_ID is the target of four aliases below (ID_PROVIDER__CLOCK, CLOCK, CLOCK_PROVIDER_ID
    // and clock). Neither side is a singleton, so each alias lookup reruns provideClockLazy.
    b.bind(BindingKeys.CLOCK_ID, AnalyticsModule::provideClockLazy);
    b.bind(BindingKeys.SESSION_FLAG_ID, AnalyticsModule::provideNetworkFlag);
    b.bind(BindingKeys.USER_ID_SOURCE_ID, AnalyticsModule::provideUserIdLazy);
    b.bind(BindingKeys.APP_VERSION_FLAG_ID, AnalyticsModule::provideFlag);
    b.bind(BindingKeys.REPORT_INFO_ID, AnalyticsModule::provideStoreHelperLazy);
    b.bind(BindingKeys.NETWORK_TYPE_PROVIDER_ID, NetworkTypeProvider::createInstance);
    b.bind(BindingKeys.VERSION_SOURCE_ID, VersionSource::createInstance);
    // PLUGINS_ID and EVENT_LISTENERS_ID get no member anywhere in this method, so from this table
    // alone their lookups yield empty unmodifiable sets. LISTENERS_ID gets VersionInfoLogger in a
    // later section.
    b.declareSet(BindingKeys.PLUGINS_ID);
    b.declareSet(BindingKeys.EVENT_LISTENERS_ID);
    b.declareSet(BindingKeys.LISTENERS_ID);
    b.bindToSet(BindingKeys.PREFERENCE_KEY_WATCHERS, VersionSource.VersionListener::createInstance);
    // Fully qualified because AnalyticsModule is already imported from common.analytics. This is
    // the attribution package's class of the same simple name, and it is CATEGORIES' first member.
    b.bindToSet(BindingKeys.CATEGORIES,
        com.facebook.oxygen.common.analytics.attribution.AnalyticsModule::create);
    b.bind(BindingKeys.hostProviderKey, HostProvider::create);

    // JOB_SCHEDULER_HELPER_ID further down looks up JOB_SCHEDULER_HELPER, so a lookup of either
    // key runs JobSchedulerHelper.create once.
    b.bind(BindingKeys.JOB_QUEUE_MANAGER, JobQueueManager::getInstance);
    b.bind(BindingKeys.JOB_SCHEDULER_HELPER, JobSchedulerHelper::create);
    b.bind(BindingKeys.BOOT_COMPLETE_WORKER_ID, BootCompleteWorker::create);
    // Declared so that boot listeners may be absent. PeriodicWorkBootstrapReceiver and
    // FirstPartyForceSyncManager join it in later sections.
    b.declareSet(BindingKeys.BOOT_LISTENERS_ID);
    // No declareSet names WORKER_INFOS, so this first bindToSet creates it. It then gets one
    // provider per worker across the method: package events, periodic work, downloads, SSO,
    // provisioning, notifications and more.
    b.bindToSet(BindingKeys.WORKER_INFOS, BootCompleteWorker.BootCompleteWorkerProvider::getProvider);
    b.bind(BindingKeys.MY_PACKAGE_REPLACED_WORKER, MyPackageReplacedWorker::createInstance);
    b.bind(BindingKeys.MY_PACKAGE_UPDATED_DISPATCHER, MyPackageUpdatedDispatcher::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS,
        MyPackageReplacedWorker.MyPackageReplacedWorkerProvider::createInstance);
    // This line creates MY_PACKAGE_UPDATED_LISTENERS. PackageInfoCacheListener.create also feeds
    // deltaPackageListenerSet below, and each of the two set lookups calls create again.
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, PackageInfoCacheListener::create);
    b.bind(BindingKeys.MANIFEST_PACKAGE_EVENT_WORKER, ManifestPackageEventWorker::createInstance);
    b.bind(BindingKeys.MANIFEST_PACKAGE_LISTENER_DISPATCHER,
        ManifestPackageListenerDispatcher::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS,
        ManifestPackageEventWorker.ManifestPackageEventWorkerProvider::createInstance);
    b.bindToSet(BindingKeys.MANIFEST_PACKAGE_LISTENERS, FusedManifestPackageEventListener::getInstance);
    b.bind(BindingKeys.registeredPackageEventReceiver, RegisteredPackageEventReceiver::getInstance);
    b.bind(BindingKeys.registeredPackageEventWorker, RegisteredPackageEventWorker::getInstance);
    b.bind(BindingKeys.registeredPackageListenerDispatcher,
        RegisteredPackageListenerDispatcher::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS,
        RegisteredPackageEventWorker.RegisteredPackageEventWorkerProvider::getInstance);
    b.bindToSet(BindingKeys.registeredPackageListenerSet,
        FusedRegisteredPackageEventListener::getInstance);
    // RegisteredPackageEventRegistrar comes out of highPriorityInitializers after the log and
    // restricted-mode members added on earlier lines, because the set keeps insertion order.
    b.bindToSet(BindingKeys.highPriorityInitializers, RegisteredPackageEventRegistrar::getInstance);
    b.bind(BindingKeys.fusedGate, FusedGate::getInstance);
    b.bind(BindingKeys.fusedPackageListenerDispatcher, FusedPackageListenerDispatcher::getInstance);
    b.bindToSet(BindingKeys.fusedPackageListenerSet, DeltaPackageEventListener::create);
    b.bind(BindingKeys.deltaPackageWorker, DeltaPackageWorker::create);
    b.bind(BindingKeys.deltaPackageTracker, DeltaPackageTracker::create);
    // A nested class's factory, bound to its own key like any top-level one: changedPackagesReader
    // runs DeltaPackageTracker.ChangedPackagesReader.create.
    b.bind(BindingKeys.changedPackagesReader, DeltaPackageTracker.ChangedPackagesReader::create);
    b.bind(BindingKeys.deltaPackageListenerDispatcher, DeltaPackageListenerDispatcher::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, DeltaPackageWorker.DeltaPackageWorkerProvider::create);
    b.bindToSet(BindingKeys.deltaPackageListenerSet, PackageInfoCacheListener::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, DeltaPackageInitializer::create);
    // Singleton: PackageInfoCache.getInstance runs once, with the application injector.
    // PACKAGE_INFO_CACHE further down is an alias of this key, so both keys give the same kept
    // object.
    b.bindSingleton(BindingKeys.PACKAGE_INFO_CACHE_ID, PackageInfoCache::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, PackageInfoCacheConfig::create);
    b.bind(BindingKeys.PACKAGE_ENUMERATOR, PackageEnumerator::createInstance);
    b.bind(BindingKeys.ACTIVITY_LISTENER_DISPATCHER, ActivityListenerDispatcher::createInstance);
    b.declareSet(BindingKeys.ACTIVITY_LISTENERS);
    b.bind(BindingKeys.ACTIVITY_NAVIGATOR, ActivityNavigator::createInstance);
    b.bind(BindingKeys.dispatcherKey, FragmentListenerDispatcher::create);
    b.declareSet(BindingKeys.listenerSetKey);
    b.bind(BindingKeys.DIAGNOSTICS_DUMPER_ID, DiagnosticsDumper::getInstance);
    b.bind(BindingKeys.STREAM_PRINTER_ID, DumpModule::createPrinter);
    // These factory method names are referenced exactly as declared. Each must still accept
    // (InjectionContext, Object) to fit Binding.create.
    b.bind(BindingKeys.DIAGNOSTICS_MODE_STATE, DiagnosticsModeState::$ul_$xXXcom_facebook_oxygen_common_diagnostics_mode_DiagnosticsModeState$xXXFACTORY_METHOD);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, AndroidBuildSource::$ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_AndroidBuildSource$xXXFACTORY_METHOD);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, AppBuildSource::$ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_AppBuildSource$xXXFACTORY_METHOD);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, HealthStatsSource::$ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_HealthStatsSource$xXXFACTORY_METHOD);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, DiagnosticsModeSource::$ul_$xXXcom_facebook_oxygen_common_diagnostics_mode_DiagnosticsModeSource$xXXFACTORY_METHOD);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, ThreadsCommand::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, PackageInfoCommand::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, SharedPrefsCommand::create);
    // This is common.downloadmanager's DownloadManagerModule, the imported one. api.android's
    // class of the same simple name is written in full further down.
    b.bind(BindingKeys.DOWNLOAD_MANAGER_WRAPPER, DownloadManagerModule::provideDownloadManager);
    b.bind(BindingKeys.DOWNLOAD_RECOVERY, DownloadRecovery::create);
    b.bind(BindingKeys.CONNECTIVITY_CHECKER, ConnectivityChecker::create);
    // One listener in two sets: gatekeeper changes and config updates each reach it through their
    // own set, and each set lookup calls getInstance again. This line creates
    // GATEKEEPER_CHANGE_LISTENERS and the next creates CONFIG_UPDATE_LISTENERS.
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, DownloadManagerExperimentListener::getInstance);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, DownloadManagerExperimentListener::getInstance);
    b.bind(BindingKeys.WORK_MANAGER_EXPERIMENT, WorkManagerExperiment::getInstance);
    // No line here adds to WORKER_FACTORY_PROVIDERS. The declaration alone lets its lookup return
    // an empty set instead of throwing.
    b.declareSet(BindingKeys.WORKER_FACTORY_PROVIDERS);

    // Singleton shared with its aliases: ID_PROVIDER__SHARED_PREFERENCES,
    // SHARED_PREFERENCES_PROVIDER_ID and prefsKey each look up this key, so all four keys return
    // the object built on the first lookup.
    b.bindSingleton(BindingKeys.SHARED_PREFERENCES, SharedPreferencesModule::provideSharedPreferences);
    b.bind(BindingKeys.PREFERENCE_CHANGE_DISPATCHER, PreferenceChangeDispatcher::createInstance);
    // No effect here: LogLevelPreloader and VersionListener were already added to
    // PREFERENCE_KEY_WATCHERS above, so the entry exists and declareSet leaves it untouched.
    b.declareSet(BindingKeys.PREFERENCE_KEY_WATCHERS);
    b.bindSingleton(BindingKeys.KEY_VALUE_STORE, KeyValueStore::createInstance);
    // DEVICE_ID is resolved afresh on each lookup. REPORT_TOKEN_ID and DEVICE_ID_KEY alias it
    // further down, so all three keys run DeviceIdModule.provideDeviceId each time.
    b.bind(BindingKeys.DEVICE_ID, DeviceIdModule::provideDeviceId);
    b.bind(BindingKeys.DEVICE_ID_STORE, DeviceIdStore::createInstance);
    b.bind(BindingKeys.DEVICE_ID_WRITER, DeviceIdWriter::createInstance);
    b.bind(BindingKeys.DEVICE_ID_DEBUG_INFO, DeviceIdDebugInfo::createInstance);
    b.bind(BindingKeys.SECURE_RANDOM, RandomModule::provideSecureRandom);
    b.bind(BindingKeys.RANDOM, RandomModule::provideRandom);
    b.bind(BindingKeys.APP_VERSION, AppModule::provideAppVersion);
    b.bind(BindingKeys.appType, AppModule::provideAppType);
    // COUNTERS_STORE is the target of COUNTERS_STORE_ID further down. The counters database,
    // storage, spec and table keys each have their own factory and none is cached in the table.
    b.bind(BindingKeys.COUNTERS_STORE, CountersStore::provide);
    b.bind(BindingKeys.COUNTERS_REPORTER_ID, CountersReporter::provide);
    b.bind(BindingKeys.countersSqlStorage, CountersSqlStorage::getInstance);
    b.bind(BindingKeys.countersDatabase, CountersDatabase::getInstance);
    b.bind(BindingKeys.countersDbSpec, CountersDbSpec::provideCountersDb);
    b.bind(BindingKeys.countersTable, CountersTable::provideCountersTable);
    // FEATURE_FLAGS is a plain bind that four aliases resolve through (FEATURE_FLAGS_ID,
    // FEATURE_FLAGS_PROVIDER_ID, GATEKEEPERS_ID and configId). Every lookup of any of them runs
    // GatekeeperStore2.createInstance.
    b.bind(BindingKeys.FEATURE_FLAGS, GatekeeperStore2::createInstance);
    // The gatekeeper registry and listeners are singletons, each built the first time it is looked
    // up and then reused by every scope.
    b.bindSingleton(BindingKeys.GATEKEEPER_REGISTRY, GatekeeperRegistry::createInstance);
    b.bindSingleton(BindingKeys.GATEKEEPER_LISTENERS, GatekeeperListeners::createInstance);
    // Singleton: the lambda runs once, on the first lookup, with the application injector. It
    // opens the private SharedPreferences file named gatekeepers from that injector's application
    // Context, and later lookups return the same object.
    b.bindSingleton(BindingKeys.GATEKEEPER_PREFERENCES, (injector, ctx) -> ContextProviders
        .getApplicationContext(injector).getSharedPreferences("gatekeepers", Context.MODE_PRIVATE));
    b.bind(BindingKeys.GATEKEEPER_SYNC_CONTEXT, GatekeeperSyncContext::createInstance);
    // No effect: DownloadManagerExperimentListener's bindToSet above already created this set.
    // Gatekeeper-change listeners keep joining it through the end of the method.
    b.declareSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS);
    // CounterOperationsProvider, PeriodicWorkConfigProvider and ApiMethodModules append to
    // FLAG_SUPPLIERS after InstallerPackageGatekeepers and PackageInfoCacheConfig.
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, CounterOperationsProvider::provide);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, PeriodicWorkConfigProvider::createInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ApiMethodModules::createInstance);
    // apiMethodCallerId goes through ApiMethodModule and apiMethodCallerImplId through the
    // implementation. GATEKEEPER_FETCHER further down looks up apiMethodCallerId.
    b.bind(BindingKeys.apiMethodCallerId, ApiMethodModule::provideApiMethodCaller);
    b.bind(BindingKeys.apiMethodCallerImplId, ApiMethodCallerImpl::createInstance);
    // Two keys share one provider: basicEndpointId and zeroAwareEndpointId both call
    // ApiMethodModule.provideGraphEndpoint. The provider gets only the injector and a null ctx, so
    // it receives the same arguments for both keys.
    b.bind(BindingKeys.basicEndpointId, ApiMethodModule::provideGraphEndpoint);
    b.bind(BindingKeys.zeroAwareEndpointId, ApiMethodModule::provideGraphEndpoint);
    b.bind(BindingKeys.graphEndpointProviderId, GraphEndpointProvider::createInstance);
    b.bind(BindingKeys.graphDomainProviderId, GraphDomainProvider::createInstance);
    // The user agent and signature verifier are singletons: the first lookup builds each under the
    // application injector and keeps it.
    b.bindSingleton(BindingKeys.userAgentProviderId, UserAgentProvider::createInstance);
    b.bind(BindingKeys.authEnabledId, AuthHeaderGatekeeper::createInstance);
    b.bindSingleton(BindingKeys.signatureVerifierId, SignatureVerifier::createInstance);
    // errorListenersId gets DogfooderTokenInvalidator in a later section. successListenersId gets
    // no member in this method, so from this table it resolves to an empty set.
    b.declareSet(BindingKeys.errorListenersId);
    b.declareSet(BindingKeys.successListenersId);
    // The OkHttp client, connection spec and pinner are plain binds. Each lookup of
    // OK_HTTP_CLIENT_ID, or of its alias OK_HTTP_CLIENT, reruns createOkHttpClient.
    b.bind(BindingKeys.OK_HTTP_CLIENT_ID, HttpClientModule::createOkHttpClient);
    b.bind(BindingKeys.CONNECTION_SPEC_ID, HttpClientModule::createConnectionSpec);
    b.bind(BindingKeys.CERTIFICATE_PINNER_ID, HttpClientModule::createCertificatePinner);
    // This bindToSet creates APPLICATION_INTERCEPTORS_ID. NETWORK_INTERCEPTORS_ID and
    // REQUEST_CALLBACKS_ID are only declared, so from this table they resolve to empty sets.
    b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, HttpTransportInterceptor::create);
    b.declareSet(BindingKeys.NETWORK_INTERCEPTORS_ID);
    // The restricted-mode and host-logging interceptors are singletons under their own keys.
    // Neither is a member of any interceptor set in this method.
    b.bindSingleton(BindingKeys.RESTRICTED_MODE_INTERCEPTOR_ID, RestrictedModeInterceptor::create);
    b.bindSingleton(BindingKeys.HOST_LOGGING_INTERCEPTOR_ID, HostLoggingInterceptor::create);
    b.declareSet(BindingKeys.REQUEST_CALLBACKS_ID);
    b.bindToSet(BindingKeys.HTTP_LISTENERS_ID, HttpResultLogger::create);
    // The protocol provider and HTTP/2 prefs are singletons. Http2ExposureLogger joins the
    // low-priority initializers and Http2QeSyncer joins the config-update listeners.
    b.bindSingleton(BindingKeys.PROTOCOL_PROVIDER_ID, ProtocolProvider::create);
    b.bindSingleton(BindingKeys.HTTP2_PREFS_ID, Http2Prefs::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, Http2ExposureLogger::create);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, Http2QeSyncer::create);
    // PERIODIC_WORK_SCHEDULER_ID resolves through the queues module. The executor, queues manager,
    // registry and the two workers below are singletons; the settings, guard, schedulers and
    // reporter are rebuilt on each lookup.
    b.bind(BindingKeys.PERIODIC_WORK_SCHEDULER_ID, PeriodicWorkQueuesModule::create);
    b.bind(BindingKeys.PERIODIC_WORK_JOB_SCHEDULER_ID, PeriodicWorkJobScheduler::getInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_EXECUTOR_ID, PeriodicWorkExecutor::createInstance);
    b.bind(BindingKeys.PERIODIC_WORK_SETTINGS_ID, PeriodicWorkSettings::create);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_QUEUES_MANAGER, PeriodicWorkQueuesManager::create);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_REGISTRY_ID, PeriodicWorkRegistry::create);
    // PERIODIC_WORK_GUARD_ID uses getInstance, and so do its memberships in
    // lowPriorityInitializers and GATEKEEPER_CHANGE_LISTENERS below. Each of those set lookups
    // calls it again.
    b.bind(BindingKeys.PERIODIC_WORK_GUARD_ID, PeriodicWorkGuard::getInstance);
    b.bind(BindingKeys.PERIODIC_WORK_ALARM_SCHEDULER_ID, PeriodicWorkAlarmScheduler::createInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_ALARM_WORKER_ID, PeriodicWorkAlarmWorker::createInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_GUARD_WORKER_ID, PeriodicWorkGuardWorker::createInstance);
    b.bind(BindingKeys.PERIODIC_WORK_REPORTER_ID, PeriodicWorkLogReporter::createInstance);
    // A constant: the lambda ignores its arguments and returns the boxed TRUE, so every caller of
    // this key gets the same enabled value.
    b.bind(BindingKeys.PERIODIC_WORK_ENABLED_ID, (injector, ctx) -> Boolean.TRUE);
    // One RealtimeSinceBootClock per process: the singleton entry keeps the object the lambda
    // builds on the first lookup.
    b.bindSingleton(BindingKeys.REALTIME_SINCE_BOOT_CLOCK, (injector, ctx) -> new RealtimeSinceBootClock());
    b.bind(BindingKeys.SDK_STATUS_COLLECTOR, SdkStatusModule::provideSdkStatus);
    // A nested initializer class joins the high-priority set. Because the set keeps insertion
    // order, it comes after the log, restricted-mode and package-registrar initializers added
    // above.
    b.bindToSet(BindingKeys.highPriorityInitializers, ImplicitConversionReporter.ReporterInitializer::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, DeviceIdDebugInfo::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, MethodDebugDumper::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, HttpClientDebugDumper::create);
    // periodicWorkTasks gets members from many of the remaining sections.
    // periodicWorkConnectivityTasks gets only ConnectivityCheckPeriodicWorker, further down.
    b.declareSet(BindingKeys.periodicWorkTasks);
    b.declareSet(BindingKeys.periodicWorkConnectivityTasks);
    // PeriodicWorkManager.create backs two set memberships here. Each set lookup calls create, so
    // the initializer and the gatekeeper listener are the same object only if create returns one.
    b.bindToSet(BindingKeys.lowPriorityInitializers, PeriodicWorkManager::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, PeriodicWorkGuard::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PeriodicWorkManager::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PeriodicWorkGuard::getInstance);
    // The bootstrap receiver listens both for boot and for this package's update, and each set
    // calls createInstance on its own lookup.
    b.bindToSet(BindingKeys.BOOT_LISTENERS_ID, PeriodicWorkBootstrapReceiver::createInstance);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, PeriodicWorkBootstrapReceiver::createInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS, PeriodicWorkAlarmWorker.PeriodicWorkAlarmWorkerProvider::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, PeriodicWorkGuardWorker.PeriodicWorkGuardWorkerProvider::create);

    // The process auditor resolves through its module, and PROCESS_AUDITOR_IMPL names the
    // implementation's own provide. ProcessAuditorCountersProvider adds its flags to
    // FLAG_SUPPLIERS.
    b.bind(BindingKeys.PROCESS_AUDITOR, ProcessAuditorModule::provide);
    b.bind(BindingKeys.PROCESS_AUDITOR_IMPL, ProcessAuditorImpl::provide);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ProcessAuditorCountersProvider::provide);
    // COUNTERS_LOGGER_ID and LOGGER_SUPPLIER_ID are separate entries: one calls
    // CountersLogger.getInstance and the other goes through CountersModule.
    b.bind(BindingKeys.COUNTERS_LOGGER_ID, CountersLogger::getInstance);
    b.bind(BindingKeys.LOGGER_SUPPLIER_ID, CountersModule::provideCountersLogger);
    // CounterFlags.create serves both the key and a FLAG_SUPPLIERS member. The two are built by
    // separate calls, one per key lookup and one per set lookup.
    b.bind(BindingKeys.COUNTER_FLAGS_ID, CounterFlags::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, CounterFlags::create);
    // The reporting task is reachable by key and as a periodic task. periodicWorkTasks was
    // declared above, so this membership appends to an existing set.
    b.bind(BindingKeys.COUNTERS_REPORTING_ID, CountersReportingTask::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, CountersReportingTask::getInstance);
    // SimTracker is available by key and as a low-priority initializer, and each path calls
    // getInstance.
    b.bind(BindingKeys.SIM_TRACKER, SimTracker::getInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers, SimTracker::getInstance);
    b.bind(BindingKeys.SIM_LISTENER_DISPATCHER, SimListenerDispatcher::create);
    b.bind(BindingKeys.SIGNATURE_WHITELIST_ID, SignatureWhitelist::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, AttributionDumper::create);
    b.bind(BindingKeys.BIRTHDAY_TRACKER, BirthdayTracker::getInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers, BirthdayTracker::getInstance);
    // OOBE checking goes through OobeChecker.provide by key. OobeTracker exists here only as a
    // low-priority initializer and has no key of its own.
    b.bind(BindingKeys.OOBE_CHECKER, OobeChecker::provide);
    b.bindToSet(BindingKeys.lowPriorityInitializers, OobeTracker::getInstance);
    b.bind(BindingKeys.DEVICE_PROFILE_PROVIDER, DeviceProfileProvider::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, DeviceProfileDumper::create);
    b.bind(BindingKeys.BYTE_SIZE_FORMATTER, ByteSizeFormatter::create);
    b.bind(BindingKeys.RESTRICTED_MODE_EXPERIMENTS, RestrictedModeExperiments::create);
    b.bind(BindingKeys.SOFT_RESTRICTED_MODE_UTILS, SoftRestrictedModeUtils::create);
    b.bind(BindingKeys.GATEKEEPER_QUERY_REQUEST, GatekeeperQueryRequest::create);
    // CATEGORIES was created above by the attribution module's member, and
    // SoftRestrictedModeConfig is its second member.
    b.bindToSet(BindingKeys.CATEGORIES, SoftRestrictedModeConfig::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, RestrictedModeFlagsProvider::getInstance);
    // PartnerCondition.newInstance is called separately for the key, for the low-priority
    // initializers and for SIM_LISTENERS, which its bindToSet two lines down creates. The three
    // are distinct objects unless newInstance returns a shared one.
    b.bind(BindingKeys.PARTNER_CONDITION, PartnerCondition::newInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers, PartnerCondition::newInstance);
    b.bindToSet(BindingKeys.SIM_LISTENERS, PartnerCondition::newInstance);
    b.bind(BindingKeys.MANAGED_RESTRICTED_MODE_EVENT_REPORTER,
        RestrictedModeModule::provideRestrictedModeController);
    b.bind(BindingKeys.RESTRICTED_MODE_CHANGE_LOGGER, RestrictedModeChangeLogger::newInstance);
    // The reset store and detector each have a key. The detector also listens for this package's
    // update and restricted-mode changes and runs as a periodic task, and every one of these paths
    // calls getInstance.
    b.bind(BindingKeys.RESTRICTED_MODE_RESET_STORE, RestrictedModeResetStore::getInstance);
    b.bind(BindingKeys.RESTRICTED_MODE_RESET_DETECTOR, RestrictedModeResetDetector::getInstance);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, RestrictedModeResetDetector::getInstance);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, RestrictedModeResetDetector::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, RestrictedModeResetDetector::getInstance);
    b.bind(BindingKeys.MANAGED_APP_SCANNER_ID, ManagedAppScanner::newInstance);
    b.bind(BindingKeys.RESTRICTED_MODE_RESET_MANAGER, RestrictedModeResetManager::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, RestrictedModeResetManager::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, RestrictedModeResetManager::getInstance);
    b.bind(BindingKeys.VR_SIGNATURE_VERIFIER_CONFIG, VrSignatureVerifierConfig::create);
    b.bind(BindingKeys.ZIP_COMPAT_VERIFIER_CONFIG, ZipCompatVerifierConfig::create);
    // FirstPartyExitCondition has no key. It exists only as a low-priority initializer and is
    // built each time that set is looked up.
    b.bindToSet(BindingKeys.lowPriorityInitializers, FirstPartyExitCondition::newInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, InstallerKillSwitches::create);
    // InstallerConfigSync.create is registered in four sets: gatekeeper changes, this package's
    // update, periodic work and config updates.
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, InstallerConfigSync::create);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, InstallerConfigSync::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, InstallerConfigSync::create);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, InstallerConfigSync::create);
    // This line creates EVENT_FILTERS_ID, and BleachEventFilter is its other member further down.
    // AnalyticsBlacklist also listens for config updates.
    b.bindToSet(BindingKeys.EVENT_FILTERS_ID, AnalyticsBlacklist::getInstance);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, AnalyticsBlacklist::getInstance);
    // The modules API and its sessions.
    b.bind(BindingKeys.MODULES_API_KILL_SWITCH, ModulesApiKillSwitch::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, ModulesApiKillSwitch::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, ModulesApiKillSwitch::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ApiFlags::create);
    // Singleton caller verifier for the modules API. The session handlers below are plain binds,
    // rebuilt on each lookup.
    b.bindSingleton(BindingKeys.MODULES_CALLER_VERIFIER, ModulesCallerVerifier::create);
    b.bind(BindingKeys.START_SESSION_HANDLER, StartSessionHandler::create);
    b.bind(BindingKeys.DELETE_HANDLER, CreateSessionHandler::create);
    b.bind(BindingKeys.CANCEL_HANDLER, CancelHandler::create);
    b.bind(BindingKeys.SESSION_STATE_HANDLER, SessionStateHandler::create);
    b.bind(BindingKeys.ALL_SESSION_STATES_HANDLER, SessionStatesHandler::create);
    b.bind(BindingKeys.MODULE_FILE_HANDLER, ModuleFileHandler::create);
    b.bind(BindingKeys.SESSION_STATE_FACTORY, ModuleSessionStateFactory::create);
    b.bind(BindingKeys.MODULE_DOWNLOAD_TRACKER, ModuleDownloadTracker::create);
    // This line creates UPDATE_INFO_LISTENERS. The update, local APK, first-party, Neko, stub,
    // notification and cross-install sections all add to it.
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, ModuleUpdateListener::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, ModulesDumper::create);
    b.bind(BindingKeys.INSTALLED_APP_VERSIONS, InstalledAppVersions::getInstance);
    b.bindToSet(BindingKeys.LISTENERS_ID, VersionInfoLogger::create);
    b.bind(BindingKeys.jj, AuditProvider::create);
    b.bind(BindingKeys.iV, ServicesAuditReporter::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, ServicesAuditReporter::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, ServicesAuditData::create);
    // The preload snapshot: logged once, then kept as SnapshotLoggedFlag's enabled state.
    b.bind(BindingKeys.SNAPSHOT_STORE_ID, SnapshotStore::getInstance);
    b.bind(BindingKeys.JSON_SNAPSHOT_WRITER_ID, JsonSnapshotWriter::create);
    b.bind(BindingKeys.SNAPSHOT_ANALYTICS_LOGGER_ID, SnapshotAnalyticsLogger::getInstance);
    // SnapshotAnalyticsLogger.getInstance runs for its key and again on each
    // RESTRICTED_MODE_CHANGE_LISTENER lookup.
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, SnapshotAnalyticsLogger::getInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers, PreloadSnapshotRegistry::getInstance);
    // The services app's configuration: kill switches, device id and restricted mode pushed to it.
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, KillSwitchFlagsProvider::create);
    // From here, each kill-switch sync is added twice, as a periodic task and as a
    // gatekeeper-change listener, and its factory runs on each set lookup.
    b.bindToSet(BindingKeys.periodicWorkTasks, FbServicesKillSwitchSync::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, FbServicesKillSwitchSync::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, IdentityKillSwitchSync::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, IdentityKillSwitchSync::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, PrivApiKillSwitchSync::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PrivApiKillSwitchSync::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, SupportStackRolloutSync::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, SupportStackRolloutSync::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, SecureAuthGkSync::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, SecureAuthGkSync::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, SecureAuthKeyRotationGkSync::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, SecureAuthKeyRotationGkSync::getInstance);
    // FbServicesDeviceIdSync joins periodic work only, through a factory named get.
    b.bindToSet(BindingKeys.periodicWorkTasks, FbServicesDeviceIdSync::get);
    // RestrictedModeSync runs as a periodic task and on restricted-mode changes.
    b.bindToSet(BindingKeys.periodicWorkTasks, RestrictedModeSync::getInstance);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, RestrictedModeSync::getInstance);
    // These are the release protocol's request factories. RELEASE_LIST_METHOD_ID,
    // PROFILE_METHOD_ID and LOOKUP_METHOD_ID each call a request factory's createInstance, while
    // the method keys below build plain objects.
    b.bind(BindingKeys.RELEASE_PROTOCOL_CLIENT, ReleaseProtocolClient::create);
    b.bind(BindingKeys.RELEASE_LIST_METHOD_ID, ReleaseQueryRequestFactory::createInstance);
    b.bind(BindingKeys.RELEASE_QUERY_BUILDER_ID, ReleaseQueryBuilder::createInstance);
    // These lambdas ignore injector and ctx and call a no-arg constructor, so each lookup gets a
    // new RequestBuilder or ReleaseFilterer.
    b.bind(BindingKeys.requestBuilder, (injector, ctx) -> new RequestBuilder());
    b.bind(BindingKeys.RELEASE_FILTERER_ID, (injector, ctx) -> new ReleaseFilterer());
    b.bind(BindingKeys.PROFILE_METHOD_ID, ReleaseDeviceRequestFactory::createInstance);
    b.bind(BindingKeys.LOOKUP_METHOD_ID, DeviceInfoRequestFactory::createInstance);
    b.bind(BindingKeys.STUB_MAP_METHOD_ID, StubMapRequest::create);
    // Four more method objects are built fresh on each lookup with no-arg constructors, and
    // nothing is cached in the table for them.
    b.bind(BindingKeys.COUNT_METHOD_ID, (injector, ctx) -> new DeviceCountMethod());
    b.bind(BindingKeys.REPORT_METHOD_ID, (injector, ctx) -> new FirstPartyReportMethod());
    b.bind(BindingKeys.RELEASE_TAGS_METHOD_ID, (injector, ctx) -> new ReleaseTagsMethod());
    b.bind(BindingKeys.FILE_METHOD_ID, (injector, ctx) -> new FileHashMethod());
    b.bind(BindingKeys.APP_INFO_METHOD_ID, (injector, ctx) -> new AppInfoMethod());
    // The token method gets a ReleaseQueryBuilder from a direct createInstance call with the same
    // injector and a null ctx. It does not go through RELEASE_QUERY_BUILDER_ID, so that dependency
    // skips the table.
    b.bind(BindingKeys.TOKEN_METHOD_ID, (injector, ctx) ->
        new EligibilityTokenMethod(ReleaseQueryBuilder.createInstance(injector, ctx)));
    // Not yet bound by their parts, which the release protocol needs now.
    b.bind(BindingKeys.PRELOAD_SDK_CHECKER, PreloadSdkChecker::getInstance);
    b.bind(BindingKeys.TOKEN_REQUEST_FACTORY, TokenRequestFactory::getInstance);
    b.bind(BindingKeys.ELIGIBILITY_TOKEN_STORE, EligibilityTokenStore::getInstance);
    b.bind(BindingKeys.LOGGING_FLAGS, LoggingFlags::create);
    // Singleton built through createSingleton. ID_PROVIDER__FACTORY_SETTINGS_STORAGE looks this
    // key up, so it returns the object kept here.
    b.bindSingleton(BindingKeys.FACTORY_SETTINGS_STORAGE, FactorySettingsStorage::createSingleton);
    // A new SystemPropertiesAccessor on each lookup; the lambda takes nothing from the injector.
    b.bind(BindingKeys.SYSTEM_PROPERTIES, (injector, ctx) -> new SystemPropertiesAccessor());
    b.bind(BindingKeys.SET_PACKAGE_STATE_HELPER, SetPackageStateHelper::create);
    // Two installer keys go through InstallerModule: INSTALLER_SERVICE runs provideInstallerClient
    // and INSTALLER_CLIENT runs provideContractClient.
    b.bind(BindingKeys.INSTALLER_SERVICE, InstallerModule::provideInstallerClient);
    b.bind(BindingKeys.INSTALLER_CLIENT, InstallerModule::provideContractClient);
    // Fully qualified because UpdateQueryManager is not imported above.
    b.bind(BindingKeys.UPDATE_QUERY_MANAGER,
        com.facebook.oxygen.appmanager.update.core.UpdateQueryManager::getInstance);
    // Each experiment sync tells the config-update listeners which experiments changed.
    b.bindSingleton(BindingKeys.QUICK_EXPERIMENT_PROVIDER,
        (injector, ctx) -> new com.facebook.qe.api.QuickExperimentProvider(
            () -> injector.getInstance(BindingKeys.OK_HTTP_CLIENT_ID),
            changed -> ((com.facebook.oxygen.common.updates.LifecycleRegistry)
                injector.getInstance(BindingKeys.LIFECYCLE_REGISTRY)).onConfigsUpdated(changed)));
    // No effect: DownloadManagerExperimentListener, Http2QeSyncer, InstallerConfigSync and
    // AnalyticsBlacklist already created this set above.
    b.declareSet(BindingKeys.CONFIG_UPDATE_LISTENERS);
    // The periodic stats report, which the update scheduler runs.
    b.bind(BindingKeys.APP_MANAGER_STATS_REPORTER,
        com.facebook.oxygen.appmanager.analytics.periodic.AppManagerStatsReporter::getInstance);
    b.bind(BindingKeys.PERMISSION_CHECKER,
        com.facebook.oxygen.appmanager.deviceinfo.permissions.PermissionChecker::create);
    // Soft restricted mode: its periodic checks, the no-managed-apps revert and their QE sync.
    b.bind(BindingKeys.QE_FLAG_SYNCER, com.facebook.oxygen.common.sync.NetworkChecker::create);
    b.bind(BindingKeys.NO_MANAGED_APPS_QE_SYNC,
        com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.NoManagedAppsQeSync::create);
    b.bind(BindingKeys.REVERT_TO_RESTRICTED_MODE_ANALYTICS_LOGGER,
        RevertToRestrictedModeAnalyticsLogger::newInstance);
    // The revert checker is a plain bind plus a restricted-mode listener membership, and each
    // calls getInstance.
    b.bind(BindingKeys.REVERT_CHECKER_ID, RevertToRestrictedModeChecker::getInstance);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, RevertToRestrictedModeChecker::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, NoManagedAppPeriodicWork::newInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, SoftRestrictedModeSync::create);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, SoftRestrictedModeSync::create);
    // SoftRestrictedModePeriodicChecks.create backs this periodic task. The initializer on the
    // next line builds another instance through its own create call.
    b.bindToSet(BindingKeys.periodicWorkTasks, SoftRestrictedModePeriodicChecks::create);
    // The cast gives the inner lambda its functional interface: Binding.create returns Object,
    // which is no target type for a lambda. The member is a LowPriorityInitializer that creates
    // the checks with the captured injector and null ctx and calls onLowPriorityInit only when it
    // runs, so building the set does not build the checks.
    b.bindToSet(BindingKeys.lowPriorityInitializers, (injector, ctx) -> (LowPriorityInitializer)
        () -> SoftRestrictedModePeriodicChecks.create(injector, ctx).onLowPriorityInit());
    // The device properties the User-Agent of API calls carries.
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.preloads.platform.support.device.LowRamProperty::create);
    // DEVICE_PROPERTIES, created by the LowRamProperty line above, gets twelve members in this
    // order. Each member is built anew on every set lookup.
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.preloads.platform.support.device.DeviceCodenameProperty::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.preloads.platform.support.device.ProductProperty::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.preloads.platform.support.device.XdidProperty::create);
    // The partner, preload-state, state-machine, employer, version and device-owner members come
    // from appmanager's protocol.providers package. The first four come from the platform's
    // support.device package.
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.PartnerIdProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.PreloadStateProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.FirstStateMachineProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.LastStateMachineProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.EmployerIdProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.OxygenVersionProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.TritiumVersionProvider::create);
    b.bindToSet(BindingKeys.DEVICE_PROPERTIES,
        com.facebook.oxygen.appmanager.protocol.providers.DeviceOwnerProvider::create);

    // Update control rules and the update databases. UPDATES_DATABASE is the only singleton in the
    // group; the parts and schema providers are rebuilt on each lookup.
    b.bind(BindingKeys.UPDATE_CONTROL_RULES_MANAGER, UpdateControlRulesManager::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, KillSwitchDefaults::create);
    b.bind(BindingKeys.updateDatabaseHelper, UpdateDatabaseHelper::getInstance);
    b.bindSingleton(BindingKeys.UPDATES_DATABASE, UpdatesDatabase::create);
    b.bind(BindingKeys.UPDATES_PART, UpdatesPart::create);
    b.bind(BindingKeys.MODULES_PART, ModulesPart::create);
    b.bind(BindingKeys.UPDATES_EXTRAS_PART, UpdatesExtrasPart::create);
    b.bind(BindingKeys.MODULES_EXTRAS_PART, ModulesExtrasPart::create);
    b.bind(BindingKeys.PERMISSION_PART, PermissionPart::create);
    b.bind(BindingKeys.UPDATE_SCHEMA_PROVIDER, UpdateSchemaProvider::getInstance);
    b.bind(BindingKeys.UPDATE_STORE_SCHEMA_PROVIDER, UpdateStoreSchemaProvider::getInstance);
    // UPDATE_INFO_LISTENER_DISPATCHER is a plain bind. This section extends UPDATE_INFO_LISTENERS
    // with the analytics logger and the paused-download tracker.
    b.bind(BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER, UpdateInfoListenerDispatcher::provide);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, UpdateInfoAnalyticsLogger::createInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, PausedDownloadTracker::provide);
    // APPROVAL_LISTENERS gets its one member, the UPDATE_NOTIFIER lookup, in the notifications
    // section near the end.
    b.declareSet(BindingKeys.APPROVAL_LISTENERS);
    // Both factories are constructed directly with the injector that asked, a new object per
    // lookup; ctx is unused.
    b.bind(BindingKeys.updateInfoFactory, (injector, ctx) -> new UpdateInfoFactory(injector));
    b.bind(BindingKeys.UPDATE_MODULE_INFO_FACTORY, (injector, ctx) -> new UpdateModuleInfoFactory(injector));
    // Two keys call the same UpdateInfoStore.getInstance. Each is its own entry, and neither looks
    // the other up.
    b.bind(BindingKeys.UPDATE_INFO_STORE, UpdateInfoStore::getInstance);
    b.bind(BindingKeys.UPDATE_INFO_STORE_ID, UpdateInfoStore::getInstance);
    // COMPRESSION_REGISTRY is also reached through COMPRESSION_REGISTRY_ID and DECOMPRESSOR_ID
    // further down. ZstdCompressor is the only member of DECOMPRESSORS in this method.
    b.bind(BindingKeys.COMPRESSION_REGISTRY, CompressionRegistry::create);
    b.bindToSet(BindingKeys.DECOMPRESSORS, ZstdCompressor::create);
    b.bind(BindingKeys.ZSTD_NATIVE_LIBRARY, ZSTDNativeLibrary::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, CompressionDebugInfo::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, CompressionKillSwitchProvider::create);
    // Four more FLAG_SUPPLIERS members. RevertableFreshnessFlags pairs with the freshness
    // reporter's periodic task on the line after them.
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, BlacklistPreloadProvider::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ModulesFlagSupplier::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, RevertableFreshnessFlags::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, RevertableFreshnessReporter::create);
    // REVERTABLES_ID is created by its only member in this method, GatekeeperRevertable.
    b.bindToSet(BindingKeys.REVERTABLES_ID, GatekeeperRevertable::create);
    b.bind(BindingKeys.AUTO_REVERT_LOGGER_ID, AutoRevertAnalyticsLogger::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, AppUpdateKillSwitchProvider::create);
    // The blacklist keys (manager, database, helper, storage and table) are all plain binds.
    b.bind(BindingKeys.BLACKLIST_MANAGER, BlacklistManager::getInstance);
    b.bind(BindingKeys.blacklistDatabase, BlacklistDatabase::getInstance);
    b.bind(BindingKeys.blacklistDbHelper, BlacklistDbHelper::create);
    b.bind(BindingKeys.blacklistStorage, BlacklistStorage::getInstance);
    b.bind(BindingKeys.blacklistTableDefinition, BlacklistTableDefinition::create);
    // UPDATE_APPROVAL_MANAGER and updateApprovalManager are two entries on the same factory, not
    // aliases.
    b.bind(BindingKeys.UPDATE_APPROVAL_MANAGER, UpdateApprovalManager::getInstance);
    b.bind(BindingKeys.updateApprovalManager, UpdateApprovalManager::getInstance);
    b.bind(BindingKeys.APPROVAL_LISTENER_DISPATCHER, ApprovalListenerDispatcher::getInstance);
    b.bind(BindingKeys.PACKAGE_PERMISSION_RESOLVER, PackagePermissionResolver::getInstance);
    b.bind(BindingKeys.UPDATE_CONSISTENCY_CHECK_LOGGER, UpdateConsistencyCheckLogger::getInstance);
    b.bind(BindingKeys.UPDATE_EXPERIMENT_GATE_ID, UpdateExperimentGate::create);
    b.bind(BindingKeys.APK_INSPECTOR_ID, ApkInspector::create);
    b.bind(BindingKeys.MODULARITY_GATE_ID, ModularityGate::create);
    b.bind(BindingKeys.SAFE_FILE_NAME_UTIL, SafeFileNameUtil::create);
    b.bind(BindingKeys.APP_UPDATE_MANAGER, AppUpdateManager::getInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, UpdateInfoDumper::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, SandboxedFilesCleaner::createInstance);
    // UpdateDownloadFilter.createInstance joins two sets: DOWNLOAD_FILTERS, which
    // PendingUpdateFilter also joins in the Phoenix section, and MULTI_FILE_DOWNLOAD_MATCHERS.
    b.bindToSet(BindingKeys.DOWNLOAD_FILTERS, UpdateDownloadFilter::createInstance);
    b.bindToSet(BindingKeys.MULTI_FILE_DOWNLOAD_MATCHERS, UpdateDownloadFilter::createInstance);
    b.bind(BindingKeys.SERVICE_FUTURE_MANAGER, ServiceFutureManager::getInstance);
    b.bind(BindingKeys.SERVICE_REQUEST_OBSERVER, UpdateServiceListenerDispatcher::getInstance);
    // UPDATE_BINDING_02_ID has no member in this method, so from this table it resolves to an
    // empty set.
    b.declareSet(BindingKeys.UPDATE_BINDING_02_ID);
    b.bind(BindingKeys.SERIAL_TASK_EXECUTOR, SerialTaskExecutor::getInstance);
    // UPDATE_MANAGER (UpdateManager) and UPDATE_MANAGER2 (UpdateServiceClient) are different
    // classes. UPDATE_MANAGER_CORE aliases the first, while UPDATE_MANAGER_ID,
    // UPDATE_BINDING_34_ID and updateManager alias the second.
    b.bind(BindingKeys.UPDATE_MANAGER, UpdateManager::getInstance);
    // Alias: a lookup of UPDATE_MANAGER_CORE runs this lambda, which looks up UPDATE_MANAGER
    // through the same injector, which in turn calls UpdateManager.getInstance(injector, null).
    b.bind(BindingKeys.UPDATE_MANAGER_CORE, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_MANAGER));
    b.bind(BindingKeys.UPDATE_MANAGER2, UpdateServiceClient::getInstance);
    // A nested class's getInstance, bound as UPDATE_JOB_LAUNCHER.
    b.bind(BindingKeys.UPDATE_JOB_LAUNCHER, UpdateServiceClient.UpdateJobLauncher::getInstance);
    b.bind(BindingKeys.UPDATE_INSTALLER, UpdateInstaller::getInstance);
    b.bind(BindingKeys.UPDATE_INSTALLER_MANAGER, UpdateInstallerManager::getInstance);
    b.bind(BindingKeys.UPDATE_DOWNLOAD_MANAGER, UpdateDownloadManager::getInstance);
    b.bind(BindingKeys.UPDATE_CONSISTENCY_CHECKER, UpdateConsistencyChecker::getInstance);
    b.bind(BindingKeys.UPDATE_MANAGER_UTILS, UpdateManagerUtils::getInstance);
    b.bind(BindingKeys.INSTALL_SCHEDULER, InstallScheduler::getInstance);
    b.bind(BindingKeys.OPERATION_STARTER, UpdateStarter::getInstance);
    // QUEUE_STAGE_REGISTRY calls QueueStageProvider.create, and the delete stages below have keys
    // of their own.
    b.bind(BindingKeys.QUEUE_STAGE_REGISTRY, QueueStageProvider::create);
    b.bind(BindingKeys.UPDATE_APPROVER, UpdateApprover::getInstance);
    b.bind(BindingKeys.MODULES_MANAGER, ModulesManager::create);
    b.bind(BindingKeys.UPDATE_VERIFIER, UpdateVerifier::getInstance);
    b.bind(BindingKeys.APK_VERIFIER, ApkVerifier::create);
    b.bind(BindingKeys.SANDBOX_UTILS, SandboxUtils::create);
    b.bind(BindingKeys.APK_FILE_MANAGER, ApkFileManager::getInstance);
    b.bind(BindingKeys.POST_DOWNLOAD_PROCESSOR, PostDownloadProcessor::getInstance);
    b.bind(BindingKeys.UPDATE_ELIGIBILITY, UpdateEligibility::getInstance);
    b.bind(BindingKeys.DELETE_QUEUE_STAGE, DeleteQueueStage::getInstance);
    b.bind(BindingKeys.DELETE_STAGE, DeleteStage::getInstance);
    b.bind(BindingKeys.DELETE_VERIFY_STAGE, DeleteVerifyStage::getInstance);
    b.bind(BindingKeys.UPDATE_FLOW_DISPATCHER, UpdateFlowDispatcher::getInstance);
    // The install queue manager is available by key. Its info listener joins UPDATE_INFO_LISTENERS
    // here, and its token listener joins ELIGIBILITY_TOKEN_LISTENERS in the download section.
    b.bind(BindingKeys.INSTALL_QUEUE_MANAGER, InstallQueueManager::getInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, InstallQueueInfoListener::getInstance);
    b.bind(BindingKeys.DOWNLOAD_QUEUE_MANAGER, DownloadQueueManager::create);
    // Fully qualified because it is not imported; the queue's update listener joins
    // UPDATE_INFO_LISTENERS.
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS,
        com.facebook.oxygen.appmanager.update.queue.QueueUpdateListener::create);
    b.bind(BindingKeys.DOWNLOAD_QUEUE_ANALYTICS_LOGGER_ID, DownloadQueueAnalyticsLogger::createInstance);
    b.bind(BindingKeys.RELEASE_FILTER_FACTORY, ReleaseFilterFactory::create);
    // VERIFIER_REGISTRY and APK_LITE_PARSER resolve through UpdateModule's provideUpdateStateStore
    // and provideApkLiteInfo. ZIP_VERIFIER_ID further down uses its provideVerifier.
    b.bind(BindingKeys.VERIFIER_REGISTRY, UpdateModule::provideUpdateStateStore);
    b.bind(BindingKeys.APK_LITE_PARSER, UpdateModule::provideApkLiteInfo);
    b.bindToSet(BindingKeys.lowPriorityInitializers, TritiumReceiverToggler::create);
    // This line creates RESOURCE_A_KEY, which also gets MultiFileDownloadRecorder and
    // PhoenixDownloadListener. The next line creates RESOURCE_D_KEY, so its declareSet in the
    // download section finds it already present.
    b.bindToSet(BindingKeys.RESOURCE_A_KEY, UpdateDownloadedListener::create);
    b.bindToSet(BindingKeys.RESOURCE_D_KEY, UpdateMultiFileDownloadedListener::create);
    // PackageUpdatedListener.create joins both the delta package listeners and this package's
    // update listeners.
    b.bindToSet(BindingKeys.deltaPackageListenerSet, PackageUpdatedListener::create);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, PackageUpdatedListener::create);
    // The Tritium callback worker is available by key, and the callback job is among WORKER_INFOS;
    // both are nested in TritiumCallbackReceiver.
    b.bind(BindingKeys.TRITIUM_CALLBACK_WORKER, TritiumCallbackReceiver.TritiumCallbackWorker::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, TritiumCallbackReceiver.TritiumCallbackJob::create);
    b.bind(BindingKeys.SDK_APP_CLIENT, SdkAppClient::create);
    b.bind(BindingKeys.PRELOADED_APP_MANAGER, PreloadedAppManager::create);

    // FILE_DOWNLOADER is the target of FILE_DOWNLOADER_ID in the Phoenix section. The id, extras
    // and database keys here are rebuilt on each lookup.
    b.bind(BindingKeys.FILE_DOWNLOADER, FileDownloader::getInstance);
    b.bind(BindingKeys.MULTIFILE_DOWNLOAD_IDS, MultifileDownloadIds::create);
    b.bind(BindingKeys.DOWNLOAD_EXTRAS_IDS, DownloadExtrasIds::create);
    b.bind(BindingKeys.extrasStoreKey, ExtrasStore::create);
    b.bind(BindingKeys.downloadsDatabaseKey, DownloadsDatabase::create);
    b.bind(BindingKeys.downloadExtrasTableKey, DownloadExtrasTable::create);
    b.bind(BindingKeys.multifileExtrasTableKey, MultifileExtrasTable::create);
    b.bind(BindingKeys.DOWNLOAD_COMPLETE_DISPATCHER_PROVIDER_ID, DownloadCompleteDispatcher::getInstance);
    b.bindToSet(BindingKeys.RESOURCE_A_KEY, MultiFileDownloadRecorder::create);
    // Two DownloadProgressDispatcher classes share a simple name, so both are written in full: the
    // download package's class under DOWNLOAD_PROGRESS_DISPATCHER_PROVIDER_ID and api.android's
    // under ANDROID_PROGRESS_DISPATCHER.
    b.bind(BindingKeys.DOWNLOAD_PROGRESS_DISPATCHER_PROVIDER_ID,
        com.facebook.oxygen.appmanager.download.DownloadProgressDispatcher::getInstance);
    b.bind(BindingKeys.ANDROID_PROGRESS_DISPATCHER,
        com.facebook.oxygen.appmanager.download.api.android.DownloadProgressDispatcher::getInstance);
    b.bind(BindingKeys.CATALYST_PROGRESS_DISPATCHER, CatalystDownloadProgressDispatcher::getInstance);
    b.bind(BindingKeys.ANDROID_DOWNLOAD_MANAGER_PROVIDER_ID, AndroidDownloadManager::create);
    // Fully qualified because the imported DownloadManagerModule is common.downloadmanager's; this
    // one is api.android's provideRequestFactory.
    b.bind(BindingKeys.DOWNLOAD_REQUEST_FACTORY_ID,
        com.facebook.oxygen.appmanager.download.api.android.DownloadManagerModule::provideRequestFactory);
    b.bind(BindingKeys.ERROR_REPORTER_ID, DefaultDownloadRequestFactory::provide);
    b.bind(BindingKeys.CATALYST_DOWNLOAD_MANAGER_PROVIDER_ID, CatalystDownloadManager::getInstance);
    // requestFactory goes through CatalystDownloadModule and catalystRequestFactory through
    // CatalystRequestFactory.provide, as separate entries.
    b.bind(BindingKeys.requestFactory, CatalystDownloadModule::provideRequestFactory);
    b.bind(BindingKeys.catalystRequestFactory, CatalystRequestFactory::provide);
    b.bind(BindingKeys.DOWNLOAD_COMPLETE_NOTIFIER, DownloadCompleteNotifier::create);
    b.bind(BindingKeys.DOWNLOAD_CALLBACK_WORKER, DownloadCallbackWorker::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, DownloadCallbackWorker.DownloadCallbackWorkerProvider::create);
    // The Android and Catalyst download listeners land in different sets, DOWNLOAD_LISTENERS_ID
    // and downloadCompleteListeners, and each set is created by its line here.
    b.bindToSet(BindingKeys.DOWNLOAD_LISTENERS_ID, DownloadCompleteNotifier.AndroidDownloadListener::create);
    b.bindToSet(BindingKeys.downloadCompleteListeners,
        DownloadCompleteNotifier.CatalystDownloadListener::create);
    b.bind(BindingKeys.MULTI_FILE_DOWNLOADER, MultiFileDownloader::getInstance);
    b.bind(BindingKeys.MULTI_FILE_DOWNLOAD_COMPLETE_DISPATCHER,
        MultiFileDownloadCompleteDispatcher::getInstance);
    b.bind(BindingKeys.MULTI_FILE_DOWNLOAD_OBSERVER_REGISTRY, MultiFileDownloadObserverRegistry::getInstance);
    b.bind(BindingKeys.MULTI_FILE_SINGLE_DOWNLOAD_COMPLETE_DISPATCHER,
        MultiFileSingleDownloadCompleteDispatcher::getInstance);
    // No effect for RESOURCE_D_KEY, which the update section created. RESOURCE_E_KEY gets no
    // member in this method, so from this table it resolves to an empty set.
    b.declareSet(BindingKeys.RESOURCE_D_KEY);
    b.declareSet(BindingKeys.RESOURCE_E_KEY);
    b.bindToSet(BindingKeys.periodicWorkTasks, DownloadedFileConsistencyChecker::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, MultiFileDownloadConsistencyChecker::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, DownloadDebugDumper::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, AuthTokenConfigProvider::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, MultifileDownloadFlag::create);
    // The token update scheduler is available by key and is the first member of
    // ELIGIBILITY_TOKEN_LISTENERS, which the install queue's token listener joins after it.
    b.bind(BindingKeys.TOKEN_UPDATE_SCHEDULER, TokenUpdateScheduler::getInstance);
    // TRITIUM_MODULE runs the same PreloadSdkChecker.getInstance as PRELOAD_SDK_CHECKER, under its
    // own entry.
    b.bind(BindingKeys.TRITIUM_MODULE, PreloadSdkChecker::getInstance);
    b.bindToSet(BindingKeys.ELIGIBILITY_TOKEN_LISTENERS, TokenUpdateScheduler::getInstance);
    b.bindToSet(BindingKeys.ELIGIBILITY_TOKEN_LISTENERS, InstallQueueTokenListener::getInstance);
    b.bind(BindingKeys.AUTH_URL_PROVIDER, AuthUrlProvider::create);
    // In the install API, the handler, gate and setup are plain binds, while QE_CONFIG_LOADER is a
    // singleton kept after its first build.
    b.bind(BindingKeys.INSTALL_API_HANDLER, InstallApiHandler::create);
    b.bind(BindingKeys.INSTALL_API_GATE, InstallApiGate::create);
    b.bind(BindingKeys.INSTALL_API_SETUP, InstallApiSetup::create);
    b.bindSingleton(BindingKeys.QE_CONFIG_LOADER, QeConfigLoader::create);
    b.bind(BindingKeys.API_BLOCKER, ApiBlocker::create);
    // Not yet bound by platform, which the install API needs now.
    b.bind(BindingKeys.IPC_EXCEPTION_HANDLER, IpcExceptionModule::provideHandler);
    b.bind(BindingKeys.EXCEPTION_REPORTER, IpcExceptionModule::provideReporter);
    b.bind(BindingKeys.PROCESS_IMPORTANCE_RESOLVER, ProcessImportanceResolver::create);
    b.bind(BindingKeys.INSTALLER_RESTRICTED_MODE_CLIENT_ID, InstallerRestrictedModeClient::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, InstallerFeatureFlags::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, InstallerPeriodicCleanupTask::create);
    // The installer signature and audit classes are written in full because they are not imported.
    // AuditReporter.createInstance backs both its key and a periodic task.
    b.bind(BindingKeys.PLATFORM_SIGNATURE_PROVIDER,
        com.facebook.oxygen.appmanager.installer.PlatformSignatureProvider::createInstance);
    b.bind(BindingKeys.INSTALLER_SIGNATURE_VERIFIER_ID,
        com.facebook.oxygen.appmanager.installer.InstallerSignatureVerifier::create);
    b.bind(BindingKeys.INSTALLER_AUDIT_CLIENT,
        com.facebook.oxygen.appmanager.installer.audit.AuditClient::createInstance);
    b.bind(BindingKeys.INSTALLER_AUDIT_REPORTER,
        com.facebook.oxygen.appmanager.installer.audit.AuditReporter::createInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks,
        com.facebook.oxygen.appmanager.installer.audit.AuditReporter::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID,
        com.facebook.oxygen.appmanager.installer.audit.AuditDataStore::createInstance);
    // Local APK: the manager under the key the install screens name, its tasks and listeners, and
    // the provider keys it reads (aliases of bindings above).
    b.bind(BindingKeys.LOCAL_APK_MANAGER,
        (injector, ctx) -> injector.getInstance(BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER));
    b.bindToSet(BindingKeys.periodicWorkTasks,
        com.facebook.oxygen.appmanager.localapk.LocalApkPeriodicWork::create);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS,
        com.facebook.oxygen.appmanager.localapk.LocalApkUpdateListener::create);
    // OFFLINE_INSTALL_LISTENER_SET_ID is created by its one member here, the offline callback.
    b.bindToSet(BindingKeys.OFFLINE_INSTALL_LISTENER_SET_ID,
        com.facebook.oxygen.appmanager.localapk.offline.LocalApkOfflineCallback::create);
    // ID_PROVIDER__ keys are aliases: each lambda looks up the named key through the same
    // injector. A singleton target such as SHARED_PREFERENCES or FACTORY_SETTINGS_STORAGE comes
    // back as its kept object, and a plain target is rebuilt.
    b.bind(BindingKeys.ID_PROVIDER__CONTEXT, (injector, ctx) -> injector.getInstance(BindingKeys.CONTEXT));
    b.bind(BindingKeys.ID_PROVIDER__CLOCK, (injector, ctx) -> injector.getInstance(BindingKeys.CLOCK_ID));
    b.bind(BindingKeys.ID_PROVIDER__SHARED_PREFERENCES,
        (injector, ctx) -> injector.getInstance(BindingKeys.SHARED_PREFERENCES));
    b.bind(BindingKeys.ID_PROVIDER__PRELOADED_APP_MANAGER,
        (injector, ctx) -> injector.getInstance(BindingKeys.PRELOADED_APP_MANAGER));
    b.bind(BindingKeys.ID_PROVIDER__FACTORY_SETTINGS_STORAGE,
        (injector, ctx) -> injector.getInstance(BindingKeys.FACTORY_SETTINGS_STORAGE));

    // Alias keys of bindings above, which the part's callers name.
    b.bind(BindingKeys.CLOCK, (injector, ctx) -> injector.getInstance(BindingKeys.CLOCK_ID));
    // Each alias adds one hop: CLOCK_PROVIDER_ID leads to CLOCK_ID, which leads to
    // AnalyticsModule.provideClockLazy. An alias whose target is bound nowhere fails with
    // ProvisioningException naming the target key, not the alias.
    b.bind(BindingKeys.CLOCK_PROVIDER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.CLOCK_ID));
    b.bind(BindingKeys.SHARED_PREFERENCES_PROVIDER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.SHARED_PREFERENCES));
    b.bind(BindingKeys.FEATURE_FLAGS_ID, (injector, ctx) -> injector.getInstance(BindingKeys.FEATURE_FLAGS));
    b.bind(BindingKeys.FEATURE_FLAGS_PROVIDER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.FEATURE_FLAGS));
    b.bind(BindingKeys.ANALYTICS_LOGGER_PROVIDER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.ANALYTICS_LOGGER_ID));
    b.bind(BindingKeys.JOB_SCHEDULER_HELPER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.JOB_SCHEDULER_HELPER));
    b.bind(BindingKeys.COUNTERS_STORE_ID, (injector, ctx) -> injector.getInstance(BindingKeys.COUNTERS_STORE));
    // JOB_POLICY calls PeriodicWorkJobScheduler.getInstance directly, the same factory as
    // PERIODIC_WORK_JOB_SCHEDULER_ID, rather than aliasing that key.
    b.bind(BindingKeys.JOB_POLICY, PeriodicWorkJobScheduler::getInstance);
    b.bind(BindingKeys.APP_MODULE_UTIL, AppModuleUtil::create);
    // The connectivity check's logger, job scheduler and store are available by key. Its
    // gatekeeper joins FLAG_SUPPLIERS, and its worker is the only member of
    // periodicWorkConnectivityTasks.
    b.bind(BindingKeys.CONNECTIVITY_CHECK_LOGGER_ID, ConnectivityCheckLogger::create);
    b.bind(BindingKeys.CONNECTIVITY_CHECK_JOB_SCHEDULER_ID, ConnectivityCheckJobScheduler::create);
    b.bind(BindingKeys.CONNECTIVITY_CHECK_STORE_ID, ConnectivityCheckStore::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ConnectivityCheckGatekeeper::create);
    b.bindToSet(BindingKeys.periodicWorkConnectivityTasks, ConnectivityCheckPeriodicWorker::create);
    // BATTERY_STATS_READER and BATTERY_STATS_READER_PROVIDER_ID are separate entries on the same
    // getInstance.
    b.bind(BindingKeys.BATTERY_STATS_READER, BatteryStatsReader::getInstance);
    b.bind(BindingKeys.BATTERY_STATS_READER_PROVIDER_ID, BatteryStatsReader::getInstance);
    b.bind(BindingKeys.NETWORK_USAGE_PROVIDER_ID, NetworkUsage::create);
    b.bind(BindingKeys.APP_HEALTH_REPORTER, AppHealthReporter::getInstance);
    b.bind(BindingKeys.APP_HEALTH_CHECKER, AppHealthChecker::create);
    // BatteryAppHealthStats creates APP_HEALTH_METRICS_SET_ID, which holds three metric providers
    // in line order.
    b.bindToSet(BindingKeys.APP_HEALTH_METRICS_SET_ID, BatteryAppHealthStats::createInstance);
    b.bindToSet(BindingKeys.APP_HEALTH_METRICS_SET_ID, NetworkStateProvider::create);
    b.bindToSet(BindingKeys.APP_HEALTH_METRICS_SET_ID, NetworkUsageStatsProvider::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, AppHealthGatekeepers::createInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, SamsungWarningConfigProvider::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, CrashReportKillSwitchGatekeeper::create);
    // Crash handling joins the high-priority initializers after ImplicitConversionReporter: the
    // uncaught handler installer first, then the custom fields.
    b.bindToSet(BindingKeys.highPriorityInitializers, UncaughtHandlerInstaller::create);
    b.bindToSet(BindingKeys.highPriorityInitializers, CrashReportCustomFields::create);
    // ExperimentsStartupReporter is a key, a high-priority initializer and, through its nested
    // listener, a preference key watcher.
    b.bind(BindingKeys.EXPERIMENTS_STARTUP_REPORTER, ExperimentsStartupReporter::getInstance);
    b.bindToSet(BindingKeys.highPriorityInitializers, ExperimentsStartupReporter::getInstance);
    b.bindToSet(BindingKeys.PREFERENCE_KEY_WATCHERS, ExperimentsStartupReporter.ExperimentsReporterListener::create);
    // Singleton scheduler manager. The next line adds it to highPriorityInitializers by looking up
    // this key rather than calling create again, so the set member is the instance kept in this
    // entry.
    b.bindSingleton(BindingKeys.SCHEDULER_MANAGER, SchedulerManager::create);
    b.bindToSet(BindingKeys.highPriorityInitializers,
        (injector, ctx) -> injector.getInstance(BindingKeys.SCHEDULER_MANAGER));
    b.bindToSet(BindingKeys.periodicWorkTasks, UpdatePeriodicCheck::create);
    b.bindToSet(BindingKeys.PREFERENCE_KEY_WATCHERS, SchedulerDispatcher::create);
    // The scheduler state store, rollout gate, update interval, alarm scheduler and job scheduler
    // each have two keys on one factory. Neither key of a pair aliases the other, so each key runs
    // the factory on its own lookup.
    b.bind(BindingKeys.SCHEDULER_STATE_STORE, SchedulerStateStore::createInstance);
    b.bind(BindingKeys.SCHEDULER_STATE_STORE_ID, SchedulerStateStore::createInstance);
    b.bind(BindingKeys.SCHEDULER_ANALYTICS_LOGGER, SchedulerAnalyticsLogger::createInstance);
    b.bind(BindingKeys.ROLLOUT_GATE, RolloutGate::createInstance);
    b.bind(BindingKeys.ROLLOUT_GATE_ID, RolloutGate::createInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, RolloutFlagsProvider::createInstance);
    b.bind(BindingKeys.UPDATE_INTERVAL_MINUTES, UpdateIntervalProvider::createInstance);
    b.bind(BindingKeys.UPDATE_INTERVAL_MINUTES_ID, UpdateIntervalProvider::createInstance);
    b.bind(BindingKeys.ALARM_MANAGER_SCHEDULER, AlarmManagerScheduler::create);
    b.bind(BindingKeys.ALARM_MANAGER_SCHEDULER_ID, AlarmManagerScheduler::create);
    b.bind(BindingKeys.JOB_SCHEDULER_SCHEDULER, JobSchedulerScheduler::create);
    b.bind(BindingKeys.JOB_SCHEDULER_SCHEDULER_ID, JobSchedulerScheduler::create);
    // INIT_GATE runs the same InitGate.getInstance as initGate at the top of the method.
    b.bind(BindingKeys.INIT_GATE, InitGate::getInstance);
    // FIRST_PARTY_SIGNATURE_CHECKER_ID uses FirstPartyPackageChecker.create, as do
    // FIRST_PARTY_PACKAGE_CHECKER and its _ID key further down.
    b.bind(BindingKeys.FIRST_PARTY_SIGNATURE_CHECKER_ID, FirstPartyPackageChecker::create);
    b.bind(BindingKeys.PACKAGE_INFO_DUMPER_ID, PackageInfoDumper::createInstance);
    // Five diagnostics join DUMPABLE_SET_ID in this order. They come after every dumper added
    // above and before the factory-settings, first-party settings and attribution dumpers below.
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, BuildInfoDiagnostic::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, LocaleDiagnostic::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, FirstPartyPackagesDiagnostic::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, PreloadSdkDiagnostic::createInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, ReleaseInfoDiagnostic::createInstance);
    // An alias of RELEASE_FILTER_FACTORY from the update section.
    b.bind(BindingKeys.RELEASE_FILTER_FACTORY_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.RELEASE_FILTER_FACTORY));
    b.bind(BindingKeys.COMPRESSION_REGISTRY_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.COMPRESSION_REGISTRY));

    // One verifier per key, so the caller that prepare() records is the one getCallerInfo() reads.
    b.bindSingleton(BindingKeys.CALLER_VERIFIER, CallerVerifier::newInstance);
    // The same factory under a second key gets its own singleton entry. CALLER_VERIFIER and
    // crashReporterCallerVerifier each keep whatever their own first newInstance call returned.
    b.bindSingleton(BindingKeys.crashReporterCallerVerifier, CallerVerifier::newInstance);
    // Both signature-verifier keys are singletons on FirstPartySignatureVerifier.getInstance, and
    // each entry is built once.
    b.bindSingleton(BindingKeys.SIGNATURE_VERIFIER_ID, FirstPartySignatureVerifier::getInstance);
    b.bindSingleton(BindingKeys.FIRST_PARTY_SIGNATURE_VERIFIER, FirstPartySignatureVerifier::getInstance);
    // A lower-case clock key, another alias of CLOCK_ID.
    b.bind(BindingKeys.clock, (injector, ctx) -> injector.getInstance(BindingKeys.CLOCK_ID));
    // addedDataStorage and CRASH_REPORTER_ADDED_DATA_STORAGE are two entries on
    // AddedDataStorage.getInstance.
    b.bind(BindingKeys.addedDataStorage, AddedDataStorage::getInstance);
    b.bind(BindingKeys.CRASH_REPORTER_ADDED_DATA_STORAGE, AddedDataStorage::getInstance);
    b.bind(BindingKeys.CRASH_REPORTER_DATABASE, CrashReporterDatabase::getInstance);
    b.bind(BindingKeys.CRASH_REPORTER_ADDED_DATA_SCHEMA, AddedDataSchema::getInstance);
    b.bind(BindingKeys.CRASH_REPORTER_TABLE, CrashReporterTable::getInstance);
    b.bind(BindingKeys.X_APP_QE_PARAMETER_PROVIDER, XAppQeParameterProvider::getInstance);
    // Not yet bound by their parts, which the QE provider and the first-party store need now.
    b.bind(BindingKeys.THEME_FLAGS, ThemeFlags::create);
    // In the managed-apps keys, managedAppsStorage and MANAGED_APPS_STORAGE_ID both call
    // ManagedAppsStorage.getInstance.
    b.bind(BindingKeys.managedAppsDatabase, ManagedAppsDatabase::getInstance);
    b.bind(BindingKeys.managedAppsSchema, ManagedAppsSchema::newInstance);
    b.bind(BindingKeys.settingsTable, SettingsTable::newInstance);
    b.bind(BindingKeys.managedAppsStorage, ManagedAppsStorage::getInstance);
    b.bind(BindingKeys.MANAGED_APPS_STORAGE_ID, ManagedAppsStorage::getInstance);
    b.bind(BindingKeys.FIRST_PARTY_DETECTOR, FirstPartyDetector::getInstance);
    // FIRST_PARTY_CHECKER_ID builds a FirstPartyAppStore with the same create as
    // FIRST_PARTY_APP_STORE, FIRST_PARTY_APP_STORE_ID and firstPartyAppStore in later sections.
    b.bind(BindingKeys.FIRST_PARTY_CHECKER_ID, FirstPartyAppStore::create);
    b.bind(BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, FirstPartyPackageChecker::create);
    b.bind(BindingKeys.FIRST_PARTY_PACKAGE_CHECKER_ID, FirstPartyPackageChecker::create);
    b.bind(BindingKeys.PACKAGE_ENUMERATOR_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.PACKAGE_ENUMERATOR));
    // TosManager is bound under two keys. TOS_ACCEPTANCE_LISTENERS is declared two lines down and
    // gets FirstPartyTosCoordinator in a later section.
    b.bind(BindingKeys.TOS_MANAGER, TosManager::getInstance);
    b.bind(BindingKeys.TOS_MANAGER_ID, TosManager::getInstance);
    b.declareSet(BindingKeys.TOS_ACCEPTANCE_LISTENERS);
    // TosStateRefresher.getInstance is a low-priority initializer, a restricted-mode listener and
    // a SIM listener.
    b.bindToSet(BindingKeys.lowPriorityInitializers, TosStateRefresher::getInstance);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, TosStateRefresher::getInstance);
    b.bindToSet(BindingKeys.SIM_LISTENERS, TosStateRefresher::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, PassiveManagedAppsCondition::create);
    // Fully qualified because settings.b has its own SettingsTable, distinct from the managedapps
    // SettingsTable imported above and bound as settingsTable.
    b.bind(BindingKeys.FIRST_PARTY_SETTINGS_TABLE,
        com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsTable::createInstance);
    b.bind(BindingKeys.FIRST_PARTY_SETTINGS_SCHEMA, SettingsSchemaHelper::createInstance);
    b.bind(BindingKeys.FIRST_PARTY_SETTINGS_DATABASE, SettingsDatabase::getInstance);
    // SettingsStorage.getInstance backs this key, SETTINGS_STORE_ID and SETTINGS_STORAGE further
    // down. The listener dispatcher backs two keys on the lines after it.
    b.bind(BindingKeys.FIRST_PARTY_SETTINGS_STORAGE, SettingsStorage::getInstance);
    b.bind(BindingKeys.SETTINGS_STORE_ID, SettingsStorage::getInstance);
    b.bind(BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_DISPATCHER, SettingsListenerDispatcher::getInstance);
    b.bind(BindingKeys.SETTINGS_REPOSITORY_ID, SettingsListenerDispatcher::getInstance);
    // Declared here; its only member in this method is FirstPartyAutoUpdateDisabler, added in a
    // later section.
    b.declareSet(BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_SET);
    b.bind(BindingKeys.THIRD_PARTY_SETTINGS_STORE_ID, ThirdPartySettingsStore::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS,
        com.facebook.oxygen.appmanager.thirdparty.settings.ThirdPartySettingsDefaults::create);
    b.bind(BindingKeys.THIRD_PARTY_FILTER_ID, ThirdPartyFilter::create);
    // NEKO_DIRECT_VERIFIER_ID and NEKO_DIRECT_VERIFIER, in the Neko section, both run
    // NekoDirectVerifier.create.
    b.bind(BindingKeys.NEKO_DIRECT_VERIFIER_ID, NekoDirectVerifier::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, FactorySettingsDumper::create);
    // UPDATE_MANAGER_ID aliases UPDATE_MANAGER2 (UpdateServiceClient), not UPDATE_MANAGER.
    b.bind(BindingKeys.UPDATE_MANAGER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_MANAGER2));
    // The force sync manager has two keys and is also a boot listener. Its worker has a key, and
    // the worker's provider joins WORKER_INFOS.
    b.bind(BindingKeys.FIRST_PARTY_FORCE_SYNC_MANAGER, FirstPartyForceSyncManager::getInstance);
    b.bind(BindingKeys.FORCE_SYNC_MANAGER_ID, FirstPartyForceSyncManager::getInstance);
    b.bindToSet(BindingKeys.BOOT_LISTENERS_ID, FirstPartyForceSyncManager::getInstance);
    b.bind(BindingKeys.FIRST_PARTY_FORCE_SYNC_WORKER, FirstPartyForceSyncWorker::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS, FirstPartyForceSyncWorker.WorkerProvider::getInstance);
    b.bind(BindingKeys.SETTINGS_STORAGE, SettingsStorage::getInstance);
    b.bind(BindingKeys.FIRST_PARTY_APP_STORE, FirstPartyAppStore::create);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, FirstPartySettingsDumper::getInstance);
    b.bind(BindingKeys.NEKO_DIRECT_VERIFIER, NekoDirectVerifier::create);
    // For Neko direct, the gate, marker, logger, three operations and cursor provider are plain
    // binds. Its experiments, initializer, toggler and update listener go into sets.
    b.bind(BindingKeys.NEKO_DIRECT_GATE, NekoDirectGate::create);
    b.bind(BindingKeys.NEKO_DIRECT_MARKER, NekoDirectMarker::create);
    b.bind(BindingKeys.NEKO_DIRECT_LOGGER, NekoDirectLogger::create);
    b.bind(BindingKeys.NEKO_DIRECT_INSTALL_OPERATION, NekoDirectInstallOperation::create);
    b.bind(BindingKeys.NEKO_DIRECT_CANCEL_OPERATION, NekoDirectCancelOperation::create);
    b.bind(BindingKeys.NEKO_DIRECT_DELETE_OPERATION, NekoDirectDeleteOperation::create);
    b.bind(BindingKeys.NEKO_DIRECT_CURSOR_PROVIDER, NekoDirectCursorProvider::create);
    b.bind(BindingKeys.DOWNLOAD_TRACKER, DownloadTracker::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, NekoDirectExperiments::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, NekoDirectInitializer::create);
    // NekoDirectComponentToggler.create backs a low-priority initializer and a gatekeeper-change
    // listener, and each set calls create on its own.
    b.bindToSet(BindingKeys.lowPriorityInitializers, NekoDirectComponentToggler::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, NekoDirectComponentToggler::create);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, NekoDirectUpdateListener::create);
    // For SSO, the session worker has two keys and a WORKER_INFOS provider, and the auth receiver
    // registry has two keys on getInstance.
    b.bind(BindingKeys.SSO_SESSION_WORKER, SsoSessionWorker::create);
    b.bind(BindingKeys.SSO_SESSION_WORKER_PROVIDER_ID, SsoSessionWorker::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, SsoSessionWorker.SsoSessionWorkerProvider::create);
    b.bind(BindingKeys.SSO_SESSION_MANAGER, SsoSessionManager::create);
    b.bind(BindingKeys.SSO_SESSION_INFO_FETCHER, SsoSessionInfoFetcher::getInstance);
    b.bind(BindingKeys.AUTH_RECEIVER_REGISTRY, AuthReceiverRegistry::getInstance);
    b.bind(BindingKeys.AUTH_RECEIVER_REGISTRY_PROVIDER_ID, AuthReceiverRegistry::getInstance);
    b.bind(BindingKeys.SSO_AUTH_METHOD, SsoAuthMethod::create);
    b.bind(BindingKeys.TRUSTED_DOGFOODER_METHOD, TrustedDogfooderMethod::create);
    // An alias of DOGFOODER_SETTINGS_ID, which is bound in the bleach/dogfooder section below.
    // Resolution waits for the lookup, so the later line is found.
    b.bind(BindingKeys.DOGFOODER_SETTINGS,
        (injector, ctx) -> injector.getInstance(BindingKeys.DOGFOODER_SETTINGS_ID));
    // The API caller the session manager sends its two server calls through.
    b.bind(BindingKeys.GATEKEEPER_FETCHER,
        (injector, ctx) -> injector.getInstance(BindingKeys.apiMethodCallerId));
    b.bind(BindingKeys.LOGIN_STATUS_RECEIVER_PROVIDER_ID, SsoInitializer.LoginStatusReceiver::getInstance);
    // SsoInitializer is the last member added to highPriorityInitializers in this method, so it
    // comes out of the set last.
    b.bindToSet(BindingKeys.highPriorityInitializers, SsoInitializer::getInstance);
    b.bindToSet(BindingKeys.deltaPackageListenerSet, SsoPackageListener::getInstance);
    b.bindToSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER, SsoRestrictedModeListener::getInstance);
    // First-party package bookkeeping, the auto-update disabler and the ToS coordinator.
    b.bind(BindingKeys.FIRST_PARTY_DETECTOR_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.FIRST_PARTY_DETECTOR));
    // PACKAGE_INFO_CACHE aliases the singleton PACKAGE_INFO_CACHE_ID, so it returns the kept
    // cache; the line above routes FIRST_PARTY_DETECTOR_ID to FIRST_PARTY_DETECTOR the same way.
    b.bind(BindingKeys.PACKAGE_INFO_CACHE,
        (injector, ctx) -> injector.getInstance(BindingKeys.PACKAGE_INFO_CACHE_ID));
    // Singleton package version store. The tracker, listener, update delegate and periodic work
    // around it are built per lookup or per set lookup.
    b.bindSingleton(BindingKeys.PACKAGE_VERSION_STORE,
        com.facebook.oxygen.appmanager.firstparty.install.PackageVersionStore::createInstance);
    // InstallerPackageTracker.createInstance backs this key, a low-priority initializer and, in
    // the appinfo section, FIRST_PARTY_PREFS_ID.
    b.bind(BindingKeys.INSTALLER_PACKAGE_TRACKER,
        com.facebook.oxygen.appmanager.firstparty.install.InstallerPackageTracker::createInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers,
        com.facebook.oxygen.appmanager.firstparty.install.InstallerPackageTracker::createInstance);
    b.bindToSet(BindingKeys.fusedPackageListenerSet,
        com.facebook.oxygen.appmanager.firstparty.install.FirstPartyPackageListener::createInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS,
        com.facebook.oxygen.appmanager.firstparty.install.UpdateListenerDelegate::createInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks,
        com.facebook.oxygen.appmanager.firstparty.install.PackageVersionPeriodicWork::createInstance);
    b.bindToSet(BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_SET,
        com.facebook.oxygen.appmanager.firstparty.listeners.FirstPartyAutoUpdateDisabler::create);
    // FirstPartyTosCoordinator.getInstance joins three sets: ToS acceptance, update info and
    // activity listeners. ACTIVITY_LISTENERS was declared in the package section.
    b.bindToSet(BindingKeys.TOS_ACCEPTANCE_LISTENERS,
        com.facebook.oxygen.appmanager.firstparty.listeners.FirstPartyTosCoordinator::getInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS,
        com.facebook.oxygen.appmanager.firstparty.listeners.FirstPartyTosCoordinator::getInstance);
    b.bindToSet(BindingKeys.ACTIVITY_LISTENERS,
        com.facebook.oxygen.appmanager.firstparty.listeners.FirstPartyTosCoordinator::getInstance);
    b.bind(BindingKeys.APP_SYNC_MANAGER, com.facebook.oxygen.appmanager.thirdparty.AppSyncManager::create);
    // Device-owner provisioning: the receiver queues its steps for the worker.
    b.bind(BindingKeys.PROVISIONING_MANAGER,
        com.facebook.oxygen.appmanager.provisioning.ProvisioningManager::create);
    // The provisioning worker is available by key, and its nested factory joins WORKER_INFOS.
    b.bind(BindingKeys.PROVISIONING_WORKER,
        com.facebook.oxygen.appmanager.provisioning.ProvisioningWorker::create);
    b.bindToSet(BindingKeys.WORKER_INFOS,
        com.facebook.oxygen.appmanager.provisioning.ProvisioningWorker.ProvisioningWorkerFactory::create);
    // Two alias hops: NOTIFICATION_BUILDER_FACTORY leads to NOTIFICATION_BUILDER_FACTORY_ID, then
    // to notificationBuilderFactory, which calls NotificationBuilderFactory.getInstance. Both
    // targets are bound near the end of the method.
    b.bind(BindingKeys.NOTIFICATION_BUILDER_FACTORY,
        (injector, ctx) -> injector.getInstance(BindingKeys.NOTIFICATION_BUILDER_FACTORY_ID));
    b.bind(BindingKeys.OWNERSHIP_MANAGER,
        com.facebook.oxygen.appmanager.updateownership.OwnershipManager::create);
    // The deep-link gateway's version info and Play redirect config.
    b.bind(BindingKeys.APP_VERSION_INFO_PROVIDER,
        com.facebook.oxygen.appmanager.version.AppVersionInfoProvider::create);
    b.bind(BindingKeys.JSON_CONFIG_PROVIDER,
        com.facebook.preloads.platform.support.config.JsonConfigProvider::create);
    // Zero-rated (free data) updates: the updater, its notification job and notifications.
    b.bind(BindingKeys.ZERO_RATING_UPDATER,
        com.facebook.oxygen.appmanager.zerorating.updates.ZeroRatingUpdater::create);
    // The zero-rating updater, job scheduler, calendar and notification classes are plain binds;
    // none is imported, so each is written in full.
    b.bind(BindingKeys.ZERO_RATING_JOB_SCHEDULER,
        com.facebook.oxygen.appmanager.zerorating.updates.ZeroRatingJobScheduler::create);
    b.bind(BindingKeys.CALENDAR_PROVIDER,
        com.facebook.oxygen.appmanager.zerorating.updates.CalendarProvider::create);
    // PENDING_NOTIFICATIONS and ZERO_RATING_PENDING_NOTIFICATIONS are two entries on
    // PendingNotifications.create, not one aliased to the other.
    b.bind(BindingKeys.PENDING_NOTIFICATIONS,
        com.facebook.oxygen.appmanager.zerorating.notification.PendingNotifications::create);
    b.bind(BindingKeys.ZERO_RATING_PENDING_NOTIFICATIONS,
        com.facebook.oxygen.appmanager.zerorating.notification.PendingNotifications::create);
    b.bind(BindingKeys.ZERO_RATING_NOTIFIER,
        com.facebook.oxygen.appmanager.zerorating.notification.ZeroRatingNotifier::create);
    b.bind(BindingKeys.WIFI_UPSELL_NOTIFICATION_FACTORY,
        com.facebook.oxygen.appmanager.zerorating.notification.WifiUpsellNotificationFactory::create);
    b.bind(BindingKeys.ZERO_RATE_UPSELL_NOTIFICATION_FACTORY,
        com.facebook.oxygen.appmanager.zerorating.notification.ZeroRateUpsellNotificationFactory::create);
    b.bind(BindingKeys.ZERO_RATING_NOTIFICATION_WORKER,
        com.facebook.oxygen.appmanager.zerorating.notification.ZeroRatingNotificationWorker::create);
    // The notification worker's provider joins WORKER_INFOS, the package listener joins the fused
    // package listeners, and the experiment params join FLAG_SUPPLIERS.
    b.bindToSet(BindingKeys.WORKER_INFOS,
        com.facebook.oxygen.appmanager.zerorating.notification.ZeroRatingNotificationWorker.WorkerProvider::create);
    b.bindToSet(BindingKeys.fusedPackageListenerSet,
        com.facebook.oxygen.appmanager.zerorating.notification.ZeroRatingPackageListener::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS,
        com.facebook.oxygen.appmanager.zerorating.config.ZeroRatingExperimentParams::create);
    // The download manager's zero-rating token and the periodic check of running downloads.
    b.bindSingleton(BindingKeys.ZERO_RATING_CONTROLLER_ID,
        com.facebook.oxygen.common.downloadmanager.zerorating.ZeroRatingController::create);
    // Calls create directly instead of looking up the ZERO_RATING_CONTROLLER_ID singleton above.
    // The set member is what create returns on each set lookup, which is the kept instance only if
    // create returns it.
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS,
        com.facebook.oxygen.common.downloadmanager.zerorating.ZeroRatingController::create);
    b.bind(BindingKeys.ZERO_TOKEN_STORE,
        com.facebook.oxygen.common.downloadmanager.zerorating.TokenStore::create);
    b.bind(BindingKeys.TOKEN_FETCHER_ID,
        com.facebook.oxygen.common.downloadmanager.zerorating.api.TokenFetcher::create);
    b.bind(BindingKeys.SERIALIZER_ID,
        com.facebook.oxygen.common.downloadmanager.zerorating.common.serialization.ZeroRuleSerializer::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS,
        com.facebook.oxygen.common.downloadmanager.zerorating.ZeroRatingFlags::create);
    // ZeroTokenRefresher lives in appmanager's download package but is registered here, with the
    // zero-rating controller, as periodic work.
    b.bindToSet(BindingKeys.periodicWorkTasks,
        com.facebook.oxygen.appmanager.download.ZeroTokenRefresher::create);
    // The scheduler's update cycle: the use case behind the job and alarm schedulers.
    b.bindSingleton(BindingKeys.UPDATE_PERIODIC_CHECK,
        com.facebook.oxygen.appmanager.scheduler.UpdateSchedulerUseCase::create);
    // UPDATE_USE_CASE_ID goes through SchedulerModule and is rebuilt on each lookup. It shares no
    // object through the table with the UPDATE_PERIODIC_CHECK singleton above.
    b.bind(BindingKeys.UPDATE_USE_CASE_ID,
        com.facebook.oxygen.appmanager.scheduler.SchedulerModule::createUpdateUseCase);

    // For Bleach, SCHEMA_LOADER_ID goes through BleachModule and BLEACH_SCHEMA_LOADER_ID through
    // BleachSchemaLoader.getInstance. BleachFlags backs its key and a FLAG_SUPPLIERS member.
    b.bind(BindingKeys.SCHEMA_LOADER_ID, BleachModule::provideSchemaLoader);
    b.bind(BindingKeys.BLEACH_SCHEMA_LOADER_ID, BleachSchemaLoader::getInstance);
    b.bind(BindingKeys.BLEACH_FLAGS_ID, BleachFlags::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, BleachFlags::create);
    b.bindToSet(BindingKeys.EVENT_FILTERS_ID, BleachEventFilter::create);
    // The target of the DOGFOODER_SETTINGS alias bound in the SSO section.
    b.bind(BindingKeys.DOGFOODER_SETTINGS_ID, DogfooderSettings::create);
    b.bind(BindingKeys.DOGFOODER_CREDENTIALS_ID, DogfooderCredentials::create);
    // RESOLVER_ID uses createAppToken, while CREDENTIALS_ID and accessTokenId use
    // createTokenWithFallback, each as its own entry.
    b.bind(BindingKeys.RESOLVER_ID, AppCredentials::createAppToken);
    b.bind(BindingKeys.CREDENTIALS_ID, AppCredentials::createTokenWithFallback);
    // The app's token for API requests that carry none of their own.
    b.bind(BindingKeys.accessTokenId, AppCredentials::createTokenWithFallback);
    // The only member of errorListenersId, which was declared in the HTTP section.
    b.bindToSet(BindingKeys.errorListenersId, DogfooderTokenInvalidator::create);
    // StubAppsPackageListener.getInstance is bound by key and is also a fused and a delta package
    // listener.
    b.bind(BindingKeys.STUB_APPS_PACKAGE_LISTENER, StubAppsPackageListener::getInstance);
    b.bindToSet(BindingKeys.fusedPackageListenerSet, StubAppsPackageListener::getInstance);
    b.bindToSet(BindingKeys.deltaPackageListenerSet, StubAppsPackageListener::getInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, StubAppsPackageUpdateInfoListener::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, RedirectionFlagProvider::getInstance);
    // In Phoenix, several keys come in pairs or triples on one factory (service contract, config,
    // QE config, flow store). Each is its own entry and reruns the factory on each lookup.
    b.bind(BindingKeys.phoenixPrefs, PhoenixPrefs::getPreferences);
    b.bind(BindingKeys.PHOENIX_SERVICE_CONTRACT, PhoenixServiceContract::getInstance);
    b.bind(BindingKeys.PHOENIX_SERVICE_CONTRACT_ID, PhoenixServiceContract::getInstance);
    b.bind(BindingKeys.phoenixServiceContract, PhoenixServiceContract::getInstance);
    b.bind(BindingKeys.PHOENIX_CONFIG, PhoenixConfig::getInstance);
    b.bind(BindingKeys.PHOENIX_CONFIG_ID, PhoenixConfig::getInstance);
    b.bind(BindingKeys.phoenixConfig, PhoenixConfig::getInstance);
    b.bind(BindingKeys.PHOENIX_QE_CONFIG, PhoenixQeConfig::create);
    b.bind(BindingKeys.PHOENIX_QE_CONFIG_ID, PhoenixQeConfig::create);
    b.bind(BindingKeys.FLOW_STORE, FlowStore::getInstance);
    b.bind(BindingKeys.FLOW_STORE_ID, FlowStore::getInstance);
    b.bind(BindingKeys.phoenixFlowStore, FlowStore::getInstance);
    b.bind(BindingKeys.MANAGED_PACKAGE_STORE, ManagedPackageStore::getInstance);
    b.bind(BindingKeys.PREVIOUS_ATTEMPT_STORE_ID, PreviousAttemptStore::getInstance);
    b.bind(BindingKeys.UPDATE_ANALYTICS_ID, UpdateAnalytics::getInstance);
    b.bind(BindingKeys.PHOENIX_MANAGER, PhoenixManager::getInstance);
    b.bind(BindingKeys.PHOENIX_CONFIG_HANDLER, PhoenixConfigHandler::getInstance);
    b.bind(BindingKeys.PHOENIX_EXPERIMENT, PhoenixExperiment::create);
    b.bind(BindingKeys.TRITIUM_INSTALL_UPDATE_HANDLER, TritiumInstallUpdateHandler::create);
    // PHOENIX_CALLBACKS_ID is declared here; its one member, the UPDATE_NOTIFIER lookup, is added
    // in the notifications section.
    b.declareSet(BindingKeys.PHOENIX_CALLBACKS_ID);
    // PhoenixDownloadListener joins RESOURCE_A_KEY and PendingUpdateFilter joins DOWNLOAD_FILTERS;
    // both sets were created in earlier sections.
    b.bindToSet(BindingKeys.RESOURCE_A_KEY, PhoenixDownloadListener::getInstance);
    b.bindToSet(BindingKeys.DOWNLOAD_FILTERS, PendingUpdateFilter::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, KillswitchConfigProvider::create);
    // PhoenixConfigHandler.getInstance runs on this package's update and as periodic work.
    // PhoenixExperimentSync.create runs as periodic work, on gatekeeper changes and on config
    // updates.
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, PhoenixConfigHandler::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, PhoenixConfigHandler::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, PhoenixExperimentSync::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PhoenixExperimentSync::create);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, PhoenixExperimentSync::create);
    // Alias keys (and the update engine's zip verifier) that Phoenix's manager names.
    b.bind(BindingKeys.FILE_DOWNLOADER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.FILE_DOWNLOADER));
    b.bind(BindingKeys.SDK_STATUS_COLLECTOR_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.SDK_STATUS_COLLECTOR));
    // Fully qualified UpdateModule, the same class imported above; ZIP_VERIFIER_ID uses its
    // provideVerifier.
    b.bind(BindingKeys.ZIP_VERIFIER_ID, com.facebook.oxygen.appmanager.update.UpdateModule::provideVerifier);
    // Device info and the internal tools; alias keys they name.
    b.bind(BindingKeys.DEVICE_INFO_SIGNATURE_VERIFIER,
        com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoSignatureVerifier::create);
    // The deviceinfo visibility gate has its own key. PERMISSION_CHECKER_ID calls the same
    // PermissionChecker.create as PERMISSION_CHECKER in the config section.
    b.bind(BindingKeys.VISIBILITY_GATE_ID,
        com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoVisibilityGate::create);
    b.bind(BindingKeys.PERMISSION_CHECKER_ID,
        com.facebook.oxygen.appmanager.deviceinfo.permissions.PermissionChecker::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS,
        com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoFlagsProvider::create);
    // GATEKEEPERS_ID aliases FEATURE_FLAGS, so each lookup runs GatekeeperStore2.createInstance.
    b.bind(BindingKeys.GATEKEEPERS_ID, (injector, ctx) -> injector.getInstance(BindingKeys.FEATURE_FLAGS));
    // QE_EXPOSURES_ID aliases the singleton QUICK_EXPERIMENT_PROVIDER, so it returns the provider
    // kept after its first build. That provider captured the application injector, and its
    // supplier looks up OK_HTTP_CLIENT_ID on every call.
    b.bind(BindingKeys.QE_EXPOSURES_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER));
    // NATIVE_LIBRARY_ID aliases ZSTD_NATIVE_LIBRARY; the next two keys alias DEVICE_ID.
    b.bind(BindingKeys.NATIVE_LIBRARY_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.ZSTD_NATIVE_LIBRARY));
    b.bind(BindingKeys.REPORT_TOKEN_ID, (injector, ctx) -> injector.getInstance(BindingKeys.DEVICE_ID));
    b.bind(BindingKeys.DEVICE_ID_KEY, (injector, ctx) -> injector.getInstance(BindingKeys.DEVICE_ID));

    // Web install: the manager keeps the web install activities on or off (at init, and on package,
    // gatekeeper and periodic refreshes); the gates are the logged-out screens' experiments.
    b.bind(BindingKeys.WEB_INSTALL_MANAGER, WebInstallManager::getInstance);
    // WebInstallManager.getInstance is looked up by key and from four sets: low-priority
    // initializers, fused package listeners, gatekeeper-change listeners and config-update
    // listeners.
    b.bindToSet(BindingKeys.lowPriorityInitializers, WebInstallManager::getInstance);
    b.bindToSet(BindingKeys.fusedPackageListenerSet, WebInstallManager::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, WebInstallManager::getInstance);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS, WebInstallManager::getInstance);
    b.bindToSet(BindingKeys.periodicWorkTasks, ComponentStatePeriodicWork::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, WebInstallGatekeeperProvider::create);
    // WEB_INSTALL_GATE comes first, then four gate classes, each bound under two keys with the
    // same create. The second key is not an alias, so a lookup of either key calls create.
    b.bind(BindingKeys.WEB_INSTALL_GATE, WebInstallGate::create);
    b.bind(BindingKeys.FB4A_LOGGED_OUT_GATE, WebInstallGateA::create);
    b.bind(BindingKeys.FB4A_LOGGED_OUT_WEB_INSTALL_GATE, WebInstallGateA::create);
    b.bind(BindingKeys.FBLITE_LOGGED_OUT_GATE, WebInstallGateB::create);
    b.bind(BindingKeys.FBLITE_LOGGED_OUT_WEB_INSTALL_GATE, WebInstallGateB::create);
    b.bind(BindingKeys.INSTAGRAM_LOGGED_OUT_GATE, WebInstallGateC::create);
    b.bind(BindingKeys.INSTAGRAM_LOGGED_OUT_WEB_INSTALL_GATE, WebInstallGateC::create);
    b.bind(BindingKeys.MESSENGER_LOGGED_OUT_GATE, WebInstallGateD::create);
    b.bind(BindingKeys.MESSENGER_LOGGED_OUT_WEB_INSTALL_GATE, WebInstallGateD::create);
    // Alias keys of bindings above, which the web install screens name.
    b.bind(BindingKeys.EVENT_LOGGER, (injector, ctx) -> injector.getInstance(BindingKeys.ANALYTICS_LOGGER_ID));
    // LAUNCHER_INTENT_PROVIDER, OK_HTTP_CLIENT and PERMISSION_LIST_ADAPTER alias their _ID keys.
    // Two of those targets are bound later, in the notifications section.
    b.bind(BindingKeys.LAUNCHER_INTENT_PROVIDER,
        (injector, ctx) -> injector.getInstance(BindingKeys.LAUNCHER_INTENT_PROVIDER_ID));
    b.bind(BindingKeys.OK_HTTP_CLIENT, (injector, ctx) -> injector.getInstance(BindingKeys.OK_HTTP_CLIENT_ID));
    b.bind(BindingKeys.PERMISSION_LIST_ADAPTER,
        (injector, ctx) -> injector.getInstance(BindingKeys.PERMISSION_LIST_ADAPTER_ID));

    // The notification worker is available by key, and its nested queue is among WORKER_INFOS.
    b.bind(BindingKeys.ACTIVE_NOTIFICATION_WORKER,
        com.facebook.oxygen.appmanager.ui.notification.ActiveNotificationWorker::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS, com.facebook.oxygen.appmanager.ui.notification
        .ActiveNotificationWorker.ActiveNotificationWorkerQueue::getInstance);
    b.bind(BindingKeys.notificationStoreKey,
        com.facebook.oxygen.appmanager.ui.notification.NotificationStore::getInstance);
    // ICON_RES is bound to NotificationLogger.create. NOTIFICATION_LOGGER_ID below aliases
    // ICON_RES, so both keys reach that factory.
    b.bind(BindingKeys.ICON_RES, com.facebook.oxygen.appmanager.ui.notification.NotificationLogger::create);
    b.bind(BindingKeys.LAUNCHER_INTENT_PROVIDER_ID,
        com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider::getInstance);
    // A new FlowEventLoggerProvider on each lookup, built with the asking injector;
    // FLOW_EVENT_LOGGER_PROVIDER_ID aliases this key.
    b.bind(BindingKeys.FLOW_EVENT_LOGGER_PROVIDER,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider(injector));
    b.bind(BindingKeys.APP_ICON_PROVIDER_ID, com.facebook.oxygen.appmanager.ui.util.AppIconProvider::getInstance);
    b.bind(BindingKeys.DOWNLOAD_POLICY, com.facebook.oxygen.common.downloadmanager.config.DownloadPolicy::create);
    // An alias of UPDATE_MANAGER2.
    b.bind(BindingKeys.UPDATE_BINDING_34_ID, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_MANAGER2));
    // INSTALL_NOTIFICATION_MANAGER is the target of INSTALL_NOTIFICATION_MANAGER_ID and of
    // installNotificationManager.
    b.bind(BindingKeys.INSTALL_NOTIFICATION_MANAGER, com.facebook.oxygen.appmanager.ui.notification.InstallNotificationManager::create);
    b.bind(BindingKeys.INSTALL_NOTIFICATION_MANAGER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.INSTALL_NOTIFICATION_MANAGER));
    // GROUP_NAME_RES is bound to ActiveNotificationsHelper.getInstance, and
    // ACTIVE_NOTIFICATIONS_HELPER_ID reaches it through an alias.
    b.bind(BindingKeys.GROUP_NAME_RES, com.facebook.oxygen.appmanager.ui.notification.ActiveNotificationsHelper::getInstance);
    b.bind(BindingKeys.ACTIVE_NOTIFICATIONS_HELPER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.GROUP_NAME_RES));
    // BUNDLED_NOTIFICATION_HELPER_ID is also reached as notificationGroupKey further down.
    b.bind(BindingKeys.BUNDLED_NOTIFICATION_HELPER_ID, com.facebook.oxygen.appmanager.ui.notification.BundledNotificationHelper::getInstance);
    // The middle hop of the builder-factory chain: it looks up notificationBuilderFactory, bound
    // in the notification-channels section.
    b.bind(BindingKeys.NOTIFICATION_BUILDER_FACTORY_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.notificationBuilderFactory));
    b.bind(BindingKeys.NOTIFICATION_LOGGER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.ICON_RES));
    b.bind(BindingKeys.CONNECTIVITY_CHECKER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.CONNECTIVITY_CHECKER));
    b.bind(BindingKeys.NOTIFICATION_PREFS_ID, com.facebook.oxygen.appmanager.ui.notification.NotificationPrefs::getInstance);
    // WIFI builds a new SingleUpdateProgressTrackerFactory with the asking injector, the same
    // construction as SINGLE_UPDATE_PROGRESS_TRACKER_FACTORY in the progress section. The two keys
    // do not share an object.
    b.bind(BindingKeys.WIFI, (injector, ctx) ->
        new com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory(injector));
    // Notification flags, scheduled notifications, and the listeners that post update notifications.
    b.bind(BindingKeys.NOTIFICATION_PREFS, (injector, ctx) -> injector.getInstance(BindingKeys.NOTIFICATION_PREFS_ID));
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.notification.NotificationFlagsSupplier::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, com.facebook.oxygen.appmanager.ui.notification.NotificationSchedulingTask::create);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, com.facebook.oxygen.appmanager.ui.notification.DownloadNotificationListener::create);
    // UPDATE_NOTIFIER is looked up from three sets: update info listeners, approval listeners and
    // Phoenix callbacks. It is a plain bind to UpdateNotifier.getInstance, so each set lookup
    // calls getInstance again.
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_NOTIFIER));
    b.bindToSet(BindingKeys.APPROVAL_LISTENERS, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_NOTIFIER));
    b.bindToSet(BindingKeys.PHOENIX_CALLBACKS_ID, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_NOTIFIER));
    // Other names the notification classes use for bindings above.
    b.bind(BindingKeys.installNotificationManager, (injector, ctx) -> injector.getInstance(BindingKeys.INSTALL_NOTIFICATION_MANAGER));
    // More lower-case aliases: updateManager leads to UPDATE_MANAGER2, activityNavigator to
    // ACTIVITY_NAVIGATOR, notificationGroupKey to BUNDLED_NOTIFICATION_HELPER_ID, launchIntentKey
    // to LAUNCHER_INTENT_PROVIDER_ID, and prefsKey to the singleton SHARED_PREFERENCES.
    b.bind(BindingKeys.updateManager, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_MANAGER2));
    b.bind(BindingKeys.activityNavigator, (injector, ctx) -> injector.getInstance(BindingKeys.ACTIVITY_NAVIGATOR));
    b.bind(BindingKeys.notificationGroupKey, (injector, ctx) -> injector.getInstance(BindingKeys.BUNDLED_NOTIFICATION_HELPER_ID));
    b.bind(BindingKeys.launchIntentKey, (injector, ctx) -> injector.getInstance(BindingKeys.LAUNCHER_INTENT_PROVIDER_ID));
    b.bind(BindingKeys.prefsKey, (injector, ctx) -> injector.getInstance(BindingKeys.SHARED_PREFERENCES));
    // These three keys alias flag keys bound in the appinfo section: failRetryLimitKey leads to
    // SECURE_FLAGS, cancelRetryLimitKey to CACHE_FLAGS, and leaveRestrictionLimitKey to
    // POLLING_FLAGS.
    b.bind(BindingKeys.failRetryLimitKey, (injector, ctx) -> injector.getInstance(BindingKeys.SECURE_FLAGS));
    b.bind(BindingKeys.cancelRetryLimitKey, (injector, ctx) -> injector.getInstance(BindingKeys.CACHE_FLAGS));
    b.bind(BindingKeys.leaveRestrictionLimitKey, (injector, ctx) -> injector.getInstance(BindingKeys.POLLING_FLAGS));
    // The target of the PERMISSION_LIST_ADAPTER alias in the web install section.
    b.bind(BindingKeys.PERMISSION_LIST_ADAPTER_ID, com.facebook.oxygen.appmanager.ui.permission.PermissionListAdapter::create);
    // Offline installs: the job service's lookups under other names, and the cleanup of stale jobs.
    b.bind(BindingKeys.releaseInfoFetcherKey, (injector, ctx) -> injector.getInstance(BindingKeys.RELEASE_INFO_FETCHER));
    // installFlowLauncherKey aliases INSTALL_FLOW_LAUNCHER_PROVIDER, which is bound in the stub
    // install section below.
    b.bind(BindingKeys.installFlowLauncherKey,
        (injector, ctx) -> injector.getInstance(BindingKeys.INSTALL_FLOW_LAUNCHER_PROVIDER));
    b.bind(BindingKeys.launcherIntentProviderKey,
        (injector, ctx) -> injector.getInstance(BindingKeys.LAUNCHER_INTENT_PROVIDER_ID));
    // OfflineInstallCleanup.getInstance runs as periodic work and as a delta package listener.
    b.bindToSet(BindingKeys.periodicWorkTasks, com.facebook.oxygen.appmanager.ui.offline.OfflineInstallCleanup::getInstance);
    b.bindToSet(BindingKeys.deltaPackageListenerSet, com.facebook.oxygen.appmanager.ui.offline.OfflineInstallCleanup::getInstance);
    // Reinstall prompt: the text versions, and the builder factory under the receiver's name.
    b.bind(BindingKeys.VERSION_PROVIDER, com.facebook.oxygen.appmanager.ui.reinstall.VersionProvider::create);
    // NOTIFICATION_CHANNEL_MANAGER aliases notificationBuilderFactory directly in one hop, unlike
    // NOTIFICATION_BUILDER_FACTORY's two.
    b.bind(BindingKeys.NOTIFICATION_CHANNEL_MANAGER,
        (injector, ctx) -> injector.getInstance(BindingKeys.notificationBuilderFactory));

    // ui/landing, ui/progress, ui/dialog, ui/autostart: the stub install flow
    b.bind(BindingKeys.PROGRESS_STORE, com.facebook.oxygen.appmanager.ui.progress.ProgressStore::create);
    b.bind(BindingKeys.INSTALL_PROGRESS_DISPLAY_HELPER,
        com.facebook.oxygen.appmanager.ui.progress.InstallProgressDisplayHelper::create);
    b.bind(BindingKeys.DOWNLOAD_WAIT_POLICY, com.facebook.oxygen.appmanager.ui.progress.DownloadWaitPolicy::create);
    // The updater provider, the tracker factory and the notifier provider are constructed here
    // with the asking injector, a new one on each lookup.
    b.bind(BindingKeys.INSTALL_PROGRESS_UPDATER_PROVIDER,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.progress.InstallProgressUpdaterProvider(injector));
    b.bind(BindingKeys.SINGLE_UPDATE_PROGRESS_TRACKER_FACTORY,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory(injector));
    b.bind(BindingKeys.PROGRESS_NOTIFIER_PROVIDER,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.progress.ProgressNotifierProvider(injector));
    b.bind(BindingKeys.PROGRESS_TRACKER_PROVIDER,
        com.facebook.oxygen.appmanager.ui.progress.ProgressTrackerProvider::create);
    b.bind(BindingKeys.MULTI_FILE_PROGRESS_TRACKER,
        com.facebook.oxygen.appmanager.ui.progress.MultiFileProgressTracker::create);
    b.bind(BindingKeys.FILE_PROGRESS_TRACKER, com.facebook.oxygen.appmanager.ui.progress.FileProgressTracker::create);
    b.bind(BindingKeys.STUB_REDIRECT_MANAGER, com.facebook.oxygen.appmanager.ui.landing.StubRedirectManager::getInstance);
    // The explicit <Context> type argument fixes getInstance's T, so getPackageName can be called
    // on the result. The key yields the package name of whatever CONTEXT resolves to for the
    // asking injector, recomputed on each lookup.
    b.bind(BindingKeys.REDIRECT_REFERRER_ID,
        (injector, ctx) -> injector.<android.content.Context>getInstance(BindingKeys.CONTEXT).getPackageName());
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.landing.RedirectFlagsProvider::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.autostart.AutostartFlags::create);
    // The autostart policy and signature checker are available by key; AutostartFlags and
    // RedirectFlagsProvider join FLAG_SUPPLIERS.
    b.bind(BindingKeys.AUTOSTART_POLICY, com.facebook.oxygen.appmanager.ui.autostart.AutostartPolicy::create);
    b.bind(BindingKeys.SIGNATURE_CHECKER, com.facebook.oxygen.appmanager.ui.autostart.SignatureChecker::create);
    b.bind(BindingKeys.LANDING_FRAGMENT_FACTORY_PROVIDER,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.landing.LandingFragmentFactoryProvider(injector));
    // DIALOG_ID aliases INSTALL_DIALOG_FACTORY, while INSTALL_DIALOG_FACTORY_ID further down calls
    // the same create under its own entry.
    b.bind(BindingKeys.INSTALL_DIALOG_FACTORY, com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory::create);
    b.bind(BindingKeys.DIALOG_ID, (injector, ctx) -> injector.getInstance(BindingKeys.INSTALL_DIALOG_FACTORY));
    // InstallNotificationService reads its feature flags under the api method module's config key.
    b.bind(BindingKeys.configId, (injector, ctx) -> injector.getInstance(BindingKeys.FEATURE_FLAGS));
    // A nested provider's createInstance; installFlowLauncherKey, in the offline-installs section,
    // aliases this key.
    b.bind(BindingKeys.INSTALL_FLOW_LAUNCHER_PROVIDER,
        com.facebook.oxygen.appmanager.ui.landing.fetch.InstallFlowLauncher.InstallFlowLauncherProvider::createInstance);
    b.bind(BindingKeys.INSTALL_FLOW_LAUNCHER_FACTORY,
        (injector, ctx) -> new com.facebook.oxygen.appmanager.ui.landing.fetch.InstallFlowLauncherFactory(injector));
    // RELEASE_INFO_FETCHER is the target of releaseInfoFetcherKey, and RELEASE_SIZE_FORMATTER is
    // the target of RELEASE_SIZE_FORMATTER_ID.
    b.bind(BindingKeys.RELEASE_INFO_FETCHER, com.facebook.oxygen.appmanager.ui.landing.fetch.ReleaseInfoFetcher::createInstance);
    b.bind(BindingKeys.RELEASE_SIZE_FORMATTER,
        com.facebook.oxygen.appmanager.ui.landing.formatting.ReleaseSizeFormatter::create);
    b.bind(BindingKeys.INSTALL_COUNTERS, com.facebook.oxygen.appmanager.ui.installtracking.InstallCounters::getInstance);
    // CROSS_INSTALLER aliases CROSS_INSTALLER_ID and LOCALE_SELECTOR_MANAGER aliases
    // LOCALE_SELECTOR_MANAGER_ID. Both targets are bound further down, which works because aliases
    // resolve at lookup.
    b.bind(BindingKeys.CROSS_INSTALLER, (injector, ctx) -> injector.getInstance(BindingKeys.CROSS_INSTALLER_ID));
    b.bind(BindingKeys.LOCALE_SELECTOR_MANAGER,
        (injector, ctx) -> injector.getInstance(BindingKeys.LOCALE_SELECTOR_MANAGER_ID));
    // Fully qualified because ui.landing.analytics has its own AnalyticsLogger, distinct from the
    // imported common.analytics one bound as ANALYTICS_LOGGER_ID.
    b.bind(BindingKeys.STUB_INSTALL_ANALYTICS_LOGGER,
        com.facebook.oxygen.appmanager.ui.landing.analytics.AnalyticsLogger::createInstance);
    b.bind(BindingKeys.LANDING_INSTALLER_ID, com.facebook.oxygen.appmanager.ui.landing.StubInstallerImpl::createInstance);
    b.bind(BindingKeys.RELEASE_SIZE_FORMATTER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.RELEASE_SIZE_FORMATTER));
    // An alias of PACKAGE_STATE_HELPER, bound in the appinfo section.
    b.bind(BindingKeys.PACKAGE_STATE_HELPER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.PACKAGE_STATE_HELPER));
    // ui/offline, which the stub install screen schedules and hears offline installs through
    b.bind(BindingKeys.OFFLINE_INSTALL_LISTENERS, com.facebook.oxygen.appmanager.ui.offline.OfflineInstallListeners::getInstance);
    // OFFLINE_INSTALL_LISTENERS_ID aliases the key above. The job table, schema, database and
    // storage follow, and INSTALL_JOB_STORAGE_ID aliases the storage.
    b.bind(BindingKeys.OFFLINE_INSTALL_LISTENERS_ID, (injector, ctx) -> injector.getInstance(BindingKeys.OFFLINE_INSTALL_LISTENERS));
    b.bind(BindingKeys.OFFLINE_INSTALL_STATE_TRACKER,
        com.facebook.oxygen.appmanager.ui.offline.OfflineInstallStateTracker::getInstance);
    b.bind(BindingKeys.OFFLINE_INSTALL_JOB_SCHEDULER_ID,
        com.facebook.oxygen.appmanager.ui.offline.OfflineInstallJobScheduler::getInstance);
    b.bind(BindingKeys.offlineInstallJobTable, com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobTable::create);
    b.bind(BindingKeys.offlineInstallJobSchema, com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobSchema::create);
    b.bind(BindingKeys.offlineInstallJobDatabase,
        com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobDatabase::getInstance);
    b.bind(BindingKeys.offlineInstallJobStorage, com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobStorage::getInstance);
    b.bind(BindingKeys.INSTALL_JOB_STORAGE_ID, (injector, ctx) -> injector.getInstance(BindingKeys.offlineInstallJobStorage));

    // ui/appinfo
    b.bind(BindingKeys.APP_INFO_ANALYTICS_LOGGER,
        com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger::createInstance);
    b.bind(BindingKeys.APP_INFO_EXPERIMENTS,
        com.facebook.oxygen.appmanager.ui.appinfo.experiments.AppInfoExperiments::createInstance);
    b.bind(BindingKeys.APP_INFO_LIST_ADAPTER_ID,
        com.facebook.oxygen.appmanager.ui.appinfo.adapter.AppInfoListAdapter::createInstance);
    b.bind(BindingKeys.APP_INFO_VIEW_MODEL,
        com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppInfoViewModel::createInstance);
    b.bind(BindingKeys.APP_INFO_VIEW_MODEL_FACTORY,
        com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppInfoViewModelFactory::createInstance);
    b.bind(BindingKeys.APP_SETTINGS_VIEW_MODEL,
        com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppSettingsViewModel::createInstance);
    b.bind(BindingKeys.VIEW_MODEL_FACTORY_PROVIDER_ID,
        com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppSettingsViewModelFactory::createInstance);
    // An alias of FIRST_PARTY_SETTINGS_LISTENER_DISPATCHER, which SETTINGS_REPOSITORY_ID reaches
    // directly through SettingsListenerDispatcher.getInstance.
    b.bind(BindingKeys.SETTINGS_LISTENER_DISPATCHER,
        (injector, ctx) -> injector.getInstance(BindingKeys.FIRST_PARTY_SETTINGS_LISTENER_DISPATCHER));
    b.bind(BindingKeys.FIRST_PARTY_PREFS_ID,
        com.facebook.oxygen.appmanager.firstparty.install.InstallerPackageTracker::createInstance);
    b.bind(BindingKeys.TRUSTED_CALLER_VERIFIER,
        com.facebook.oxygen.appmanager.ui.appinfo.TrustedCallerVerifier::create);
    // Thirteen UI flag classes, each a plain bind on its create. SECURE_FLAGS, CACHE_FLAGS and
    // POLLING_FLAGS are also reached through the notification section's limit aliases.
    b.bind(BindingKeys.ANIMATION_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.AnimationFlags::create);
    b.bind(BindingKeys.CACHE_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.CacheFlags::create);
    b.bind(BindingKeys.CARD_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.CardFlags::create);
    b.bind(BindingKeys.KATANA_GATE, com.facebook.oxygen.appmanager.ui.experiments.KatanaGate::create);
    b.bind(BindingKeys.LABEL_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.LabelFlags::create);
    b.bind(BindingKeys.NOTIFICATION_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.NotificationFlags::create);
    b.bind(BindingKeys.POLLING_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.PollingFlags::create);
    b.bind(BindingKeys.SECURE_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.SecureFlags::create);
    b.bind(BindingKeys.SIZE_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.SizeFlags::create);
    b.bind(BindingKeys.THROTTLE_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.ThrottleFlags::create);
    b.bind(BindingKeys.TIMING_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.TimingFlags::create);
    b.bind(BindingKeys.TOGGLE_FLAGS_B, com.facebook.oxygen.appmanager.ui.experiments.ToggleFlagsB::create);
    b.bind(BindingKeys.WARMUP_FLAGS, com.facebook.oxygen.appmanager.ui.experiments.WarmupFlags::create);
    // LOCALE_SELECTOR_LISTENERS_ID gets no member in this method, so from this table it resolves
    // to an empty set.
    b.declareSet(BindingKeys.LOCALE_SELECTOR_LISTENERS_ID);
    b.bind(BindingKeys.LOCALE_SELECTOR_STATE_ID, com.facebook.oxygen.appmanager.ui.localeselector.LocaleSelectorState::create);
    b.bind(BindingKeys.LOCALE_SELECTOR_MANAGER_ID,
        com.facebook.oxygen.appmanager.ui.localeselector.LocaleSelectorManager::getInstance);
    // Two keys on LocaleMapProvider.create, each its own entry.
    b.bind(BindingKeys.LOCALE_MAP_PROVIDER_ID, com.facebook.oxygen.appmanager.ui.localeselector.LocaleMapProvider::create);
    b.bind(BindingKeys.LOCALE_MAP_PROVIDER, com.facebook.oxygen.appmanager.ui.localeselector.LocaleMapProvider::create);
    // The target of PACKAGE_STATE_HELPER_ID.
    b.bind(BindingKeys.PACKAGE_STATE_HELPER, com.facebook.oxygen.appmanager.ui.util.PackageStateHelper::getInstance);
    // This is the imported common.network NetworkChecker, the same create as NETWORK_CHECKER,
    // under its own entry. QE_FLAG_SYNCER instead names common.sync's class of the same simple
    // name.
    b.bind(BindingKeys.NETWORK_CHECKER_ID, com.facebook.oxygen.common.network.NetworkChecker::create);
    // MSiteTosManager.create backs its key, periodic work, this package's update and config
    // updates.
    b.bind(BindingKeys.MSITE_TOS_MANAGER_ID, com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosManager::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosManager::create);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS,
        com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosManager::create);
    b.bindToSet(BindingKeys.CONFIG_UPDATE_LISTENERS,
        com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosManager::create);
    // ACTIVITY_NAVIGATOR_ID calls ActivityNavigator.createInstance itself rather than aliasing
    // ACTIVITY_NAVIGATOR.
    b.bind(BindingKeys.ACTIVITY_NAVIGATOR_ID,
        com.facebook.oxygen.common.activity.ActivityNavigator::createInstance);
    // For the About screen, its flags join FLAG_SUPPLIERS, and a state syncer runs as periodic
    // work and on gatekeeper changes.
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.about.AboutFlagsProvider::create);
    b.bindToSet(BindingKeys.periodicWorkTasks, com.facebook.oxygen.appmanager.ui.about.AboutActivityStateSyncer::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS,
        com.facebook.oxygen.appmanager.ui.about.AboutActivityStateSyncer::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.appinfo.AppInfoGatekeeperList::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, com.facebook.oxygen.appmanager.ui.appupdates.GatekeeperDefaults::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS,
        com.facebook.oxygen.appmanager.ui.appupdates.GatekeeperComponentController::create);
    // An alias of the singleton SCHEDULER_MANAGER, so it returns the kept instance.
    b.bind(BindingKeys.SCHEDULER_MANAGER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.SCHEDULER_MANAGER));
    b.bind(BindingKeys.FIRST_PARTY_APP_STORE_ID,
        com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore::create);
    b.bind(BindingKeys.PRELOADED_APPS_MANAGER, com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager::create);
    // One adapter: the managed-apps fragment sets it on its list and later fills it through get().
    b.bindSingleton(BindingKeys.PRELOADED_APPS_ADAPTER,
        com.facebook.oxygen.appmanager.ui.appupdates.PreloadedAppsAdapter::create);
    b.bind(BindingKeys.APP_UPDATE_SETTINGS_CONTROLLER_ID,
        com.facebook.oxygen.appmanager.ui.appupdates.AppUpdateSettingsController::create);
    b.bind(BindingKeys.EARLY_TOS_CONTROLLER, com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosController::getInstance);
    b.bind(BindingKeys.EARLY_TOS_STATE, com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosState::getInstance);
    b.bind(BindingKeys.TOS_URL_BUILDER, com.facebook.oxygen.appmanager.ui.earlytos.TosUrlBuilder::getInstance);
    b.bind(BindingKeys.BUMP_TRACKER, com.facebook.preloads.platform.common.bumps.BumpTracker::create);
    // A singleton channel group manager; the channel worker, its provider, the initializer and the
    // package channel listener around it are rebuilt per lookup.
    b.bindSingleton(BindingKeys.notificationChannelGroupManager,
        com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelGroupManager::getInstance);
    b.bind(BindingKeys.notificationChannelWorker, com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelWorker::getInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS,
        com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelWorker.NotificationChannelWorkerProvider::getInstance);
    b.bindToSet(BindingKeys.lowPriorityInitializers, com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelInitializer::getInstance);
    b.bindToSet(BindingKeys.fusedPackageListenerSet, com.facebook.oxygen.appmanager.ui.notificationchannels.PackageChannelListener::getInstance);
    b.bind(BindingKeys.notificationBuilderFactory, com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory::getInstance);
    b.bind(BindingKeys.firstPartyAppStore,
        com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore::create);
    b.bind(BindingKeys.packageEnumerator, (injector, ctx) -> injector.getInstance(BindingKeys.PACKAGE_ENUMERATOR));
    b.bind(BindingKeys.preloadedAppManager, com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager::create);
    b.bind(BindingKeys.DIRECT_INSTALLER, com.facebook.oxygen.appmanager.ui.landing.LandingModule::getInstance);
    b.bind(BindingKeys.FLOW_EVENT_LOGGER_PROVIDER_ID,
        (injector, ctx) -> injector.getInstance(BindingKeys.FLOW_EVENT_LOGGER_PROVIDER));
    // Singleton that QUICK_EXPERIMENT_PROVIDER's callback looks up each time experiments change.
    // That callback casts the result to LifecycleRegistry and calls onConfigsUpdated with the
    // changed set, so a ClassCastException follows if this key yields another type. The lookup
    // runs only when the callback fires.
    b.bindSingleton(BindingKeys.LIFECYCLE_REGISTRY, com.facebook.oxygen.common.updates.LifecycleRegistry::create);
    b.bind(BindingKeys.CROSS_INSTALLER_ID, com.facebook.oxygen.appmanager.ui.crossinstall.CrossInstaller::create);
    b.bind(BindingKeys.CROSS_INSTALL_UPDATE_LISTENER_ID, com.facebook.oxygen.appmanager.ui.crossinstall.CrossInstallUpdateListener::getInstance);
    b.bindToSet(BindingKeys.UPDATE_INFO_LISTENERS, com.facebook.oxygen.appmanager.ui.crossinstall.CrossInstallUpdateListener::getInstance);
    b.bind(BindingKeys.INSTALLED_PACKAGE_CHECKER_ID, com.facebook.oxygen.appmanager.ui.crossinstall.InstalledPackageChecker::create);
    b.bind(BindingKeys.INSTALL_TRACKING_NOTIFIER_ID, com.facebook.oxygen.appmanager.ui.crossinstall.InstallTrackingNotifier::create);
    // DECOMPRESSOR_ID aliases COMPRESSION_REGISTRY, as COMPRESSION_REGISTRY_ID does.
    b.bind(BindingKeys.DECOMPRESSOR_ID, (injector, ctx) -> injector.getInstance(BindingKeys.COMPRESSION_REGISTRY));
    b.bind(BindingKeys.INSTALL_DIALOG_FACTORY_ID,
        com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory::create);
    // UPDATE_NOTIFIER_ID aliases UPDATE_NOTIFIER, which is bound a few lines down.
    b.bind(BindingKeys.UPDATE_NOTIFIER_ID, (injector, ctx) -> injector.getInstance(BindingKeys.UPDATE_NOTIFIER));

    b.bind(BindingKeys.BANNER_OVERLAY_ID,
        com.facebook.oxygen.appmanager.devex.ui.common.BannerOverlay::getInstance);
    b.bind(BindingKeys.DEVEX_LIFECYCLE_HELPER_ID,
        com.facebook.oxygen.appmanager.devex.ui.common.RestrictedModeBanner::getInstance);
    b.bind(BindingKeys.MODULE_ADAPTER_FACTORY_ID, (injector, ctx) ->
        new com.facebook.oxygen.appmanager.devex.ui.modules.ModuleAdapterFactory(injector));
    b.bind(BindingKeys.PROCESS_IMPORTANCE_ID,
        com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ProcessImportance::create);
    // The target of UPDATE_NOTIFIER_ID and of the three set memberships in the notifications
    // section; every one of those lookups calls UpdateNotifier.getInstance.
    b.bind(BindingKeys.UPDATE_NOTIFIER,
        com.facebook.oxygen.appmanager.ui.notification.UpdateNotifier::getInstance);
    b.bind(BindingKeys.MODULE_MANAGER_ID,
        com.facebook.oxygen.appmanager.devex.ui.modularity.ModuleManagerFactory::get);
    b.bind(BindingKeys.ABOUT_INFO_LOADER_ID,
        com.facebook.oxygen.appmanager.devex.ui.about.AboutInfoLoader::newInstance);
    // InternalPrefsVisibilityGate's factory is create2, referenced as named; any static method of
    // the (InjectionContext, Object) shape fits Binding.
    b.bind(BindingKeys.INTERNAL_PREFS_VISIBILITY_GATE_ID,
        com.facebook.oxygen.appmanager.devex.ui.about.InternalPrefsVisibilityGate::create2);
    b.bind(BindingKeys.ABOUT_PREFERENCES_ID,
        com.facebook.oxygen.appmanager.devex.ui.about.AboutPreferences::create);
    b.bind(BindingKeys.REDIRECT_SIGNATURE_VERIFIER,
        com.facebook.oxygen.appmanager.devex.ui.about.provider.RedirectSignatureVerifier::create);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS,
        com.facebook.oxygen.appmanager.devex.ui.about.defaults.DefaultFlagsProvider::create);
    b.bind(BindingKeys.QE_MANAGER_ID, com.facebook.oxygen.common.qe.QeManager::create);
    b.bind(BindingKeys.SANDBOX_GATE,
        com.facebook.oxygen.appmanager.devex.ui.network.SandboxGate::create);
    // The qualified class name breaks across two lines at a dot, which Java allows like any other
    // expression.
    b.bind(BindingKeys.DATA_ATTRIBUTION_MANAGER, com.facebook.preloads.platform.support.http
        .attribution.dump.DataAttributionManager::getInstance);
    b.bindToSet(BindingKeys.DUMPABLE_SET_ID, com.facebook.preloads.platform.support.http
        .attribution.dump.AttributionCategoriesDumper::create);
    b.bind(BindingKeys.QE_GROUP_REPOSITORY_ID,
        com.facebook.oxygen.appmanager.devex.ui.qegroups.QeGroupRepository::create);

    b.bind(BindingKeys.JOURNAL_DATABASE_ID,
        com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabase::getInstance);
    b.bind(BindingKeys.JOURNAL_CLEAR_BUTTON_ID,
        com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabaseProvider::create);
    b.bind(BindingKeys.JOURNAL_FILTER_INPUT_ID,
        com.facebook.oxygen.appmanager.devex.ui.journal2.JournalStore::create);
    // The target of the LOCAL_APK_MANAGER alias in the installer section, far above it. The alias
    // resolves at lookup, so the order of the two lines does not matter.
    b.bind(BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER,
        com.facebook.oxygen.appmanager.localapk.LocalApkManager::create);
    // The last binding of the method. A second bind of any key above would throw "Bound twice"
    // with that key's name while configure runs.
    b.bind(BindingKeys.ID_PROVIDER__LOCAL_APK_GATE,
        com.facebook.oxygen.appmanager.localapk.flags.LocalApkGate::create);
  }
}
