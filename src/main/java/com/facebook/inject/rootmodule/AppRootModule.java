package com.facebook.inject.rootmodule;

import android.content.Context;

import com.facebook.preloads.platform.common.app.AppModule;
import com.facebook.preloads.platform.common.counters.db.CountersDatabase;
import com.facebook.preloads.platform.common.counters.db.CountersDbSpec;
import com.facebook.preloads.platform.common.counters.db.CountersSqlStorage;
import com.facebook.preloads.platform.common.counters.db.CountersTable;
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
import com.facebook.preloads.platform.support.http.method.ApiMethodCallerImpl;
import com.facebook.preloads.platform.support.http.method.ApiMethodModule;
import com.facebook.preloads.platform.support.http.method.ApiMethodModules;
import com.facebook.preloads.platform.support.http.host.HostProvider;
import com.facebook.preloads.platform.support.http.method.AuthHeaderGatekeeper;
import com.facebook.preloads.platform.support.http.method.GraphDomainProvider;
import com.facebook.preloads.platform.support.http.method.GraphEndpointProvider;
import com.facebook.preloads.platform.support.http.method.SignatureVerifier;
import com.facebook.preloads.platform.support.http.qe.prefs.Http2Prefs;
import com.facebook.preloads.platform.support.http.qe.protocol.ProtocolProvider;
import com.facebook.preloads.platform.support.http.transport.HttpResultLogger;
import com.facebook.preloads.platform.support.http.transport.HttpTransportInterceptor;
import com.facebook.preloads.platform.support.http.useragent.UserAgentProvider;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionModule;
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
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.analytics.AnalyticsModule;
import com.facebook.oxygen.common.analytics.CompositeFilter;
import com.facebook.oxygen.common.analytics.NetworkTypeProvider;
import com.facebook.oxygen.common.analytics.VersionSource;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.database.DatabaseThreadGuardImpl;
import com.facebook.oxygen.common.database.DatabaseThreadGuardModule;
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
import com.facebook.oxygen.appmanager.errorreporting.InitFailureLogger;
import com.facebook.oxygen.common.init.InitEventDispatcher;
import com.facebook.oxygen.common.init.InitGate;
import com.facebook.oxygen.common.init.InitOrchestrator;
import com.facebook.oxygen.common.init.listeners.InitFlowTracer;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModuleBase;
import com.facebook.oxygen.common.util.memory.DeviceMemory;
import com.facebook.oxygen.common.util.network.NetworkUtil;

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

  @Override
  public void configure(final BindingTable b) {
    // part: injection
    b.bind(BindingKeys.CONTEXT_PROVIDER_ID, ContextProviders::provideRootContext);
    b.bind(BindingKeys.CONTEXT, ContextProviders::provideContextFromScope);

    // part: start
    b.bind(BindingKeys.INIT_ORCHESTRATOR, InitOrchestrator::create);
    b.bind(BindingKeys.initDispatcher, InitEventDispatcher::create);
    b.bind(BindingKeys.initGate, InitGate::getInstance);
    b.declareSet(BindingKeys.highPriorityInitializers);
    b.declareSet(BindingKeys.lowPriorityInitializers);
    b.bindToSet(BindingKeys.exceptionHandlers, InitFailureLogger::create);
    b.bindToSet(BindingKeys.initListeners, InitFlowTracer::getInstance);
    b.bindToSet(BindingKeys.highPriorityListeners, InitFlowTracer::getInstance);
    b.bindToSet(BindingKeys.lowPriorityListeners, InitFlowTracer::getInstance);

    // part: common A
    b.bind(BindingKeys.uiLooper, ExecutorsModule::provideMainLooper);
    b.bind(BindingKeys.uiHandler, ExecutorsModule::provideUiHandler);
    b.bind(BindingKeys.nonUiHandlerThread, ExecutorsModule::provideNonUiHandlerThread);
    b.bind(BindingKeys.nonUiLooper, ExecutorsModule::provideNonUiLooper);
    b.bind(BindingKeys.backgroundHandler, ExecutorsModule::provideNonUiHandler);
    b.bind(BindingKeys.threadPool, ExecutorsModule::provideSharedThreadPool);
    b.bind(BindingKeys.defaultExecutor, ExecutorsModule::provideDefaultExecutor);
    b.bind(BindingKeys.foregroundExecutor, ExecutorsModule::provideForegroundExecutor);
    b.bind(BindingKeys.BACKGROUND_EXECUTOR, ExecutorsModule::provideBackgroundExecutor);
    b.bind(BindingKeys.EXECUTOR, ExecutorsModule::provideExecutor);
    b.bind(BindingKeys.EXECUTOR_SERVICE, ExecutorsModule::provideBackgroundExecutorService);
    b.bind(BindingKeys.UI_EXECUTOR, ExecutorsModule::provideLooperClockExecutor);
    b.bind(BindingKeys.clockExecutor, ExecutorsModule::provideClockHandlerExecutor);
    b.bind(BindingKeys.SCHEDULED_EXECUTOR_SERVICE, ExecutorsModule::provideSharedScheduledExecutor);
    b.bind(BindingKeys.serialExecutor, ExecutorsModule::provideSerialExecutor);
    b.bind(BindingKeys.serialExecutorService, ExecutorsModule::provideSerialExecutorService);
    b.bind(BindingKeys.MAIN_THREAD_CHECKER, ExecutorsModule::provideDispatchSource);
    b.bind(BindingKeys.THREAD_ENFORCER, ExecutorsModule::provideExecutionSource);
    b.bind(BindingKeys.THREAD_POOL_EXECUTOR_FACTORY, ThreadPoolExecutorFactory::getInstance);
    b.bind(BindingKeys.MAIN_THREAD_CHECKER_IMPL, MainThreadCheckerImpl::getInstance);
    b.bind(BindingKeys.THREAD_ENFORCER_IMPL, ThreadEnforcerImpl::getInstance);
    b.bind(BindingKeys.ERROR_LOGGER, ErrorReporterModule::provideErrorReporter);
    b.bind(BindingKeys.OXP_ERROR_REPORTER_IMPL, OxpErrorReporterImpl::provideInstance);
    b.bind(BindingKeys.errorReportingPrimaryId, ErrorReportingModule::getErrorReporter);
    b.bind(BindingKeys.SOFT_ERROR_SAMPLING_ENABLED, ErrorReporterModule::provideSoftErrorEnabled);
    b.bindSingleton(BindingKeys.PERSISTENT_CUSTOM_DATA_STORE, PersistentCustomDataStore::create);
    b.bind(BindingKeys.OXP_LOG, OxpLogModule::provideOxpLog);
    b.bind(BindingKeys.LOG_LEVEL_CONTROLLER, LogLevelController::getInstance);
    b.bindToSet(BindingKeys.highPriorityInitializers, OxpLogFlusher::getInstance);
    b.bind(BindingKeys.RESTRICTED_MODE_CONTROLLER, RestrictedModuleBase::provide);
    b.bind(BindingKeys.RESTRICTED_MODE_CONTROLLER_IMPL, RestrictedModeControllerImpl::create);
    b.bind(BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER, RestrictedModeManager::create);
    b.declareSet(BindingKeys.RESTRICTED_MODE_CHANGE_LISTENER);
    b.bindToSet(BindingKeys.highPriorityInitializers,
        (injector, ctx) -> RestrictedModeControllerImpl.getInstance(injector));
    b.bind(BindingKeys.DATABASE_THREAD_GUARD, DatabaseThreadGuardModule::provideInstance);
    b.bind(BindingKeys.DATABASE_THREAD_GUARD_IMPL, DatabaseThreadGuardImpl::provideInstance);
    b.bindSingleton(BindingKeys.NETWORK_EXCEPTION_MANAGER, NetworkExceptionManager::create);
    b.bind(BindingKeys.FLUENT_CALLBACKS_ID, FluentCallbacks::create);
    b.bind(BindingKeys.NETWORK_UTIL, NetworkUtil::getInstance);
    b.bind(BindingKeys.DEVICE_MEMORY, DeviceMemory::getInstance);
    b.bind(BindingKeys.ANALYTICS_LOGGER_ID, AnalyticsLogger::createInstance);
    b.bind(BindingKeys.ANALYTICS2_LOGGER_ID, AnalyticsModule::provideAnalyticsLogger);
    b.bind(BindingKeys.STRUCTURED_LOGGER_ID, AnalyticsModule::provideLazyStructuredLogger);
    b.bind(BindingKeys.FILTER_ID, AnalyticsModule::provideCompositeFilter);
    b.bind(BindingKeys.COMPOSITE_FILTER_ID, CompositeFilter::createInstance);
    b.bind(BindingKeys.CLOCK_ID, AnalyticsModule::provideClockLazy);
    b.bind(BindingKeys.SESSION_FLAG_ID, AnalyticsModule::provideNetworkFlag);
    b.bind(BindingKeys.USER_ID_SOURCE_ID, AnalyticsModule::provideUserIdLazy);
    b.bind(BindingKeys.APP_VERSION_FLAG_ID, AnalyticsModule::provideFlag);
    b.bind(BindingKeys.REPORT_INFO_ID, AnalyticsModule::provideStoreHelperLazy);
    b.bind(BindingKeys.NETWORK_TYPE_PROVIDER_ID, NetworkTypeProvider::createInstance);
    b.bind(BindingKeys.VERSION_SOURCE_ID, VersionSource::createInstance);
    b.declareSet(BindingKeys.PLUGINS_ID);
    b.declareSet(BindingKeys.EVENT_LISTENERS_ID);
    b.declareSet(BindingKeys.LISTENERS_ID);
    b.bindToSet(BindingKeys.PREFERENCE_KEY_WATCHERS, VersionSource.VersionListener::createInstance);
    b.bindToSet(BindingKeys.CATEGORIES,
        com.facebook.oxygen.common.analytics.attribution.AnalyticsModule::create);
    b.bind(BindingKeys.hostProviderKey, HostProvider::create);

    // part: common B

    // part: platform
    b.bindSingleton(BindingKeys.SHARED_PREFERENCES, SharedPreferencesModule::provideSharedPreferences);
    b.bind(BindingKeys.PREFERENCE_CHANGE_DISPATCHER, PreferenceChangeDispatcher::createInstance);
    b.declareSet(BindingKeys.PREFERENCE_KEY_WATCHERS);
    b.bindSingleton(BindingKeys.KEY_VALUE_STORE, KeyValueStore::createInstance);
    b.bind(BindingKeys.DEVICE_ID, DeviceIdModule::provideDeviceId);
    b.bind(BindingKeys.DEVICE_ID_STORE, DeviceIdStore::createInstance);
    b.bind(BindingKeys.DEVICE_ID_WRITER, DeviceIdWriter::createInstance);
    b.bind(BindingKeys.DEVICE_ID_DEBUG_INFO, DeviceIdDebugInfo::createInstance);
    b.bind(BindingKeys.SECURE_RANDOM, RandomModule::provideSecureRandom);
    b.bind(BindingKeys.RANDOM, RandomModule::provideRandom);
    b.bind(BindingKeys.APP_VERSION, AppModule::provideAppVersion);
    b.bind(BindingKeys.appType, AppModule::provideAppType);
    b.bind(BindingKeys.COUNTERS_STORE, CountersStore::provide);
    b.bind(BindingKeys.countersSqlStorage, CountersSqlStorage::getInstance);
    b.bind(BindingKeys.countersDatabase, CountersDatabase::getInstance);
    b.bind(BindingKeys.countersDbSpec, CountersDbSpec::provideCountersDb);
    b.bind(BindingKeys.countersTable, CountersTable::provideCountersTable);
    b.bind(BindingKeys.FEATURE_FLAGS, GatekeeperStore2::createInstance);
    b.bindSingleton(BindingKeys.GATEKEEPER_REGISTRY, GatekeeperRegistry::createInstance);
    b.bindSingleton(BindingKeys.GATEKEEPER_LISTENERS, GatekeeperListeners::createInstance);
    b.bindSingleton(BindingKeys.GATEKEEPER_PREFERENCES, (injector, ctx) -> ContextProviders
        .getApplicationContext(injector).getSharedPreferences("gatekeepers", Context.MODE_PRIVATE));
    b.bind(BindingKeys.GATEKEEPER_SYNC_CONTEXT, GatekeeperSyncContext::createInstance);
    b.declareSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, CounterOperationsProvider::provide);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, PeriodicWorkConfigProvider::createInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, ApiMethodModules::createInstance);
    b.bind(BindingKeys.apiMethodCallerId, ApiMethodModule::provideApiMethodCaller);
    b.bind(BindingKeys.apiMethodCallerImplId, ApiMethodCallerImpl::createInstance);
    b.bind(BindingKeys.basicEndpointId, ApiMethodModule::provideGraphEndpoint);
    b.bind(BindingKeys.zeroAwareEndpointId, ApiMethodModule::provideGraphEndpoint);
    b.bind(BindingKeys.graphEndpointProviderId, GraphEndpointProvider::createInstance);
    b.bind(BindingKeys.graphDomainProviderId, GraphDomainProvider::createInstance);
    b.bindSingleton(BindingKeys.userAgentProviderId, UserAgentProvider::createInstance);
    b.bind(BindingKeys.authEnabledId, AuthHeaderGatekeeper::createInstance);
    b.bindSingleton(BindingKeys.signatureVerifierId, SignatureVerifier::createInstance);
    b.declareSet(BindingKeys.errorListenersId);
    b.declareSet(BindingKeys.successListenersId);
    b.bind(BindingKeys.OK_HTTP_CLIENT_ID, HttpClientModule::createOkHttpClient);
    b.bind(BindingKeys.CONNECTION_SPEC_ID, HttpClientModule::createConnectionSpec);
    b.bind(BindingKeys.CERTIFICATE_PINNER_ID, HttpClientModule::createCertificatePinner);
    b.bindToSet(BindingKeys.APPLICATION_INTERCEPTORS_ID, HttpTransportInterceptor::create);
    b.declareSet(BindingKeys.NETWORK_INTERCEPTORS_ID);
    b.bindSingleton(BindingKeys.RESTRICTED_MODE_INTERCEPTOR_ID, RestrictedModeInterceptor::create);
    b.bindSingleton(BindingKeys.HOST_LOGGING_INTERCEPTOR_ID, HostLoggingInterceptor::create);
    b.declareSet(BindingKeys.REQUEST_CALLBACKS_ID);
    b.bindToSet(BindingKeys.HTTP_LISTENERS_ID, HttpResultLogger::create);
    b.bindSingleton(BindingKeys.PROTOCOL_PROVIDER_ID, ProtocolProvider::create);
    b.bindSingleton(BindingKeys.HTTP2_PREFS_ID, Http2Prefs::create);
    b.bind(BindingKeys.PERIODIC_WORK_SCHEDULER_ID, PeriodicWorkQueuesModule::create);
    b.bind(BindingKeys.PERIODIC_WORK_JOB_SCHEDULER_ID, PeriodicWorkJobScheduler::getInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_EXECUTOR_ID, PeriodicWorkExecutor::createInstance);
    b.bind(BindingKeys.PERIODIC_WORK_SETTINGS_ID, PeriodicWorkSettings::create);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_QUEUES_MANAGER, PeriodicWorkQueuesManager::create);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_REGISTRY_ID, PeriodicWorkRegistry::create);
    b.bind(BindingKeys.PERIODIC_WORK_GUARD_ID, PeriodicWorkGuard::getInstance);
    b.bind(BindingKeys.PERIODIC_WORK_ALARM_SCHEDULER_ID, PeriodicWorkAlarmScheduler::createInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_ALARM_WORKER_ID, PeriodicWorkAlarmWorker::createInstance);
    b.bindSingleton(BindingKeys.PERIODIC_WORK_GUARD_WORKER_ID, PeriodicWorkGuardWorker::createInstance);
    b.bind(BindingKeys.PERIODIC_WORK_REPORTER_ID, PeriodicWorkLogReporter::createInstance);
    b.bind(BindingKeys.PERIODIC_WORK_ENABLED_ID, (injector, ctx) -> Boolean.TRUE);
    b.declareSet(BindingKeys.periodicWorkTasks);
    b.declareSet(BindingKeys.periodicWorkConnectivityTasks);
    b.bindToSet(BindingKeys.lowPriorityInitializers, PeriodicWorkManager::create);
    b.bindToSet(BindingKeys.lowPriorityInitializers, PeriodicWorkGuard::getInstance);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PeriodicWorkManager::create);
    b.bindToSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, PeriodicWorkGuard::getInstance);
    b.bindToSet(BindingKeys.BOOT_LISTENERS_ID, PeriodicWorkBootstrapReceiver::createInstance);
    b.bindToSet(BindingKeys.MY_PACKAGE_UPDATED_LISTENERS, PeriodicWorkBootstrapReceiver::createInstance);
    b.bindToSet(BindingKeys.WORKER_INFOS, PeriodicWorkAlarmWorker.PeriodicWorkAlarmWorkerProvider::create);
    b.bindToSet(BindingKeys.WORKER_INFOS, PeriodicWorkGuardWorker.PeriodicWorkGuardWorkerProvider::create);

    // part: config

    // part: update
    b.bind(BindingKeys.UPDATE_CONTROL_RULES_MANAGER, UpdateControlRulesManager::getInstance);
    b.bindToSet(BindingKeys.FLAG_SUPPLIERS, KillSwitchDefaults::create);
    b.bind(BindingKeys.updateDatabaseHelper, UpdateDatabaseHelper::getInstance);
    b.bindSingleton(BindingKeys.UPDATES_DATABASE, UpdatesDatabase::create);
    b.bind(BindingKeys.UPDATES_PART, UpdatesPart::create);
    b.bind(BindingKeys.MODULES_PART, ModulesPart::create);
    b.bind(BindingKeys.UPDATES_EXTRAS_PART, UpdatesExtrasPart::create);
    b.bind(BindingKeys.MODULES_EXTRAS_PART, ModulesExtrasPart::create);
    b.bind(BindingKeys.PERMISSION_PART, PermissionPart::create);
    b.bind(BindingKeys.updateSchemaProvider, UpdateSchemaProvider::getInstance);
    b.bind(BindingKeys.UPDATE_SCHEMA_PROVIDER, UpdateSchemaProvider::getInstance);
    b.bind(BindingKeys.updateStoreSchemaProvider, UpdateStoreSchemaProvider::getInstance);
    b.bind(BindingKeys.UPDATE_STORE_SCHEMA_PROVIDER, UpdateStoreSchemaProvider::getInstance);
    b.bind(BindingKeys.updateInfoListenerDispatcher, UpdateInfoListenerDispatcher::provide);
    b.bind(BindingKeys.UPDATE_INFO_LISTENER_DISPATCHER, UpdateInfoListenerDispatcher::provide);
    b.declareSet(BindingKeys.UPDATE_INFO_LISTENERS);
    b.declareSet(BindingKeys.APPROVAL_LISTENERS);
    b.bind(BindingKeys.updateInfoFactory, (injector, ctx) -> new UpdateInfoFactory(injector));
    b.bind(BindingKeys.updateModuleInfoFactory, (injector, ctx) -> new UpdateModuleInfoFactory(injector));
    b.bind(BindingKeys.UPDATE_MODULE_INFO_FACTORY, (injector, ctx) -> new UpdateModuleInfoFactory(injector));
    b.bind(BindingKeys.updateInfoStore, UpdateInfoStore::getInstance);
    b.bind(BindingKeys.UPDATE_INFO_STORE, UpdateInfoStore::getInstance);
    b.bind(BindingKeys.UPDATE_INFO_STORE_ID, UpdateInfoStore::getInstance);

    // part: download + install

    // part: scheduling + health

    // part: first party

    // part: web install + more

    // part: UI flows

    // part: UI screens

    // part: devex A

    // part: devex B
  }
}
