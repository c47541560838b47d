/*
 * Supplies the analytics objects to the injection framework: the analytics2 logger, the structured
 * logger on top of it, and the filters, flags, clock, id source and report info it is built from.
 * The one-argument provide methods look up a binding key in InjectorRegistry, while the methods
 * taking an extra unused argument build the value bound to that key. The analytics2 logger and the
 * structured logger are process-wide singletons, created lazily under a lock and kept in volatile
 * fields. createAnalyticsLogger gathers the resolved dependencies into an Analytics2Logger.Builder
 * and names OxpAnalyticsUploader and Analytics2HandlerThreadFactory as classes the library
 * instantiates.
 */
package com.facebook.oxygen.common.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.facebook.analytics.sampling.SamplingLogger;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.analytics2.logger.Analytics2Logger;
import com.facebook.analytics2.logger.DefaultClock;
import com.facebook.analytics2.logger.EventProcessor;
import com.facebook.analytics2.logger.EventProcessorList;
import com.facebook.analytics2.logger.FeatureFlag;
import com.facebook.analytics2.logger.Flag;
import com.facebook.analytics2.logger.ReportInfoFactory;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.app.AppModule;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.preloads.platform.common.deviceid.DeviceIdModule;
import com.facebook.report.api.ReportInfo;
import com.facebook.report.api.ReportSource;
import com.facebook.common.time.Clock;

import java.util.Set;

/**
 * Injection bindings for the analytics pipeline.
 */
@SuppressLint("ProviderUsage")
public abstract class AnalyticsModule extends InjectionModule {

  /**
   * Resolves the structured logger bound under structuredLoggerKey and returns it unchanged
   * through identityStructuredLogger.
   */
  public static final StructuredLogger provideStructuredLoggerBase(
      InjectionContext injectionContext, Object unused) {
    return identityStructuredLogger(provideStructuredLogger(injectionContext));
  }

  public static final Set provideEventListeners(InjectionContext injectionContext) {
    // Cast to a raw Set, so the element types are not checked at this point; createAnalyticsLogger
    // iterates it as EventProcessor entries.
    return (Set) InjectorRegistry.getInstance(AnalyticsModule.Keys.eventListenersKey, injectionContext, null);
  }

  /**
   * Returns the ReportInfo bound under dbKey, which provideAnalyticsLogger passes on to the
   * builder.
   */
  public static final ReportInfo provideStoreHelper(InjectionContext injectionContext) {
    return (ReportInfo) InjectorRegistry.getInstance(AnalyticsModule.Keys.dbKey, injectionContext, null);
  }

  public static final ReportInfo provideStoreHelperLazy(
      InjectionContext injectionContext, Object unused) {
    // The ReportInfo is created from the context that ContextProviders.getActivityContext returns
    // and the flavor reported by the app type provider.
    return createDatabase(
        ContextProviders.getActivityContext(injectionContext),
        AppModule.getAppType(injectionContext));
  }

  public static final CompositeFilter provideCompositeFilter(
      InjectionContext injectionContext, Object unused) {
    // Returns the CompositeFilter bound under compositeFilterKey, passed through identityFilter
    // unchanged.
    return identityFilter(CompositeFilter.getInstance(injectionContext));
  }

  public static final Set provideFilters(InjectionContext injectionContext) {
    // The set bound under pluginsKey becomes the logger's filter list in createAnalyticsLogger.
    return (Set) InjectorRegistry.getInstance(AnalyticsModule.Keys.pluginsKey, injectionContext, null);
  }

  public static final FeatureFlag provideFlag(
      InjectionContext injectionContext, Object unused) {
    // The app-version flag binding is always a DisabledFlag, so its isEnabled() returns false.
    return createDisabledFlag();
  }

  public static final CompositeFilter provideCompositeFilterKey(
      InjectionContext injectionContext) {
    // The CompositeFilter bound under filterKey is the one the logger receives as its event
    // filter.
    return (CompositeFilter) InjectorRegistry.getInstance(AnalyticsModule.Keys.filterKey, injectionContext, null);
  }

  /**
   * Lazily creates the process-wide structured logger on top of the analytics2 logger.
   */
  public static final StructuredLogger provideLazyStructuredLogger(
      InjectionContext injectionContext, Object unused) {
    // The first null check runs outside the lock so later calls skip locking once the volatile
    // field is set; inside the lock, PooledInjectionContext.obtain receives the current value, and
    // when it returns null nothing is built and the current field value is returned.
    if (structuredLogger == null) {
      synchronized (structuredLoggerLock) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(structuredLogger, injectionContext);
        if (pooledContext != null) {
          try {
            // The analytics2 logger is resolved through the caller's application injector and
            // wrapped by createStructuredLogger in a SamplingLogger.
            structuredLogger = createStructuredLogger(
                provideAnalyticsLoggerBase(injectionContext.getApplicationInjector()));
          } finally {
            // Released in finally so the pooled context goes back even if construction throws; in
            // that case the field stays null and the next call tries again.
            pooledContext.release();
          }
        }
      }
    }
    return structuredLogger;
  }

  public static final FeatureFlag provideFlagPolicy(InjectionContext injectionContext) {
    // The FeatureFlag bound under appVersionKey is passed to the builder as the app-version flag.
    return (FeatureFlag) InjectorRegistry.getInstance(AnalyticsModule.Keys.appVersionKey, injectionContext, null);
  }

  public static final StructuredLogger provideStructuredLogger(
      InjectionContext injectionContext) {
    return (StructuredLogger) InjectorRegistry.getInstance(AnalyticsModule.Keys.structuredLoggerKey, injectionContext, null);
  }

  /**
   * Lazily creates the process-wide analytics2 logger.
   */
  public static final Analytics2Logger provideAnalyticsLogger(
      InjectionContext injectionContext, Object unused) {
    // Same lazy, locked creation as the structured logger: the unlocked read skips the lock once
    // set, and a null from obtain means no build.
    if (analyticsLogger == null) {
      synchronized (analyticsLoggerLock) {
        PooledInjectionContext pooledContext =
            PooledInjectionContext.obtain(analyticsLogger, injectionContext);
        if (pooledContext != null) {
          try {
            // Every dependency is resolved through the application injector, not the caller's
            // context, so the single logger is built from application-level bindings.
            InjectionContext appInjector = injectionContext.getApplicationInjector();
            // Arguments must follow createAnalyticsLogger's parameter order; the filter and
            // listener sets are both raw Sets, so swapping them would still compile.
            analyticsLogger = createAnalyticsLogger(
                ContextProviders.getActivityContext(appInjector),
                provideFilters(appInjector),
                provideEventListeners(appInjector),
                VersionSource.getInstance(appInjector),
                provideUserId(appInjector),
                provideStoreHelper(appInjector),
                provideConnectivityFlag(appInjector),
                provideFlagPolicy(appInjector),
                provideClock(appInjector),
                NetworkTypeProvider.getInstance(appInjector),
                provideCompositeFilterKey(appInjector));
          } finally {
            // Released in finally, so a failed build leaves the field null and a later call
            // retries.
            pooledContext.release();
          }
        }
      }
    }
    return analyticsLogger;
  }

  public static final Analytics2Logger provideAnalyticsLoggerBase(
      InjectionContext injectionContext) {
    return (Analytics2Logger) InjectorRegistry.getInstance(AnalyticsModule.Keys.loggerKey, injectionContext, null);
  }

  public static final Clock provideClockLazy(
      InjectionContext injectionContext, Object unused) {
    return createDefaultClock();
  }

  public static final Clock provideClock(InjectionContext injectionContext) {
    // The Clock comes from the binding under configKey, which the Keys class sets to the clock id.
    return (Clock) InjectorRegistry.getInstance(AnalyticsModule.Keys.configKey, injectionContext, null);
  }

  public static final ReportSource provideUserIdLazy(
      InjectionContext injectionContext, Object unused) {
    // The id source wraps the device id provider, which is read again on each getSource call.
    return createUserId(DeviceIdModule.getDeviceIdProvider(injectionContext));
  }

  public static final Flag provideNetworkFlag(
      InjectionContext injectionContext, Object unused) {
    // The network flag binding is a NoOpFlag, whose isSet() returns false.
    return createNetworkFlag();
  }

  public static final ReportSource provideUserId(InjectionContext injectionContext) {
    return (ReportSource) InjectorRegistry.getInstance(AnalyticsModule.Keys.userIdKey, injectionContext, null);
  }

  public static final Flag provideConnectivityFlag(InjectionContext injectionContext) {
    // The Flag bound under sessionKey is given to the builder as its connectivity flag.
    return (Flag) InjectorRegistry.getInstance(AnalyticsModule.Keys.sessionKey, injectionContext, null);
  }

  static FeatureFlag createDisabledFlag() {
    return new DisabledFlag();
  }

  static Clock createDefaultClock() {
    return new DefaultClock();
  }

  static ReportSource createUserId(Provider<String> stringSupplier) {
    return new StringSupplierWrapper(stringSupplier);
  }

  static ReportInfo createDatabase(
      Context context,
      AppTypeProvider appTypeProvider) {
    return ReportInfoFactory.create(context, appTypeProvider.getFlavor());
  }

  static Flag createNetworkFlag() {
    return new NoOpFlag();
  }

  static Analytics2Logger createAnalyticsLogger(
      Context appContext,
      Set<EventProcessor> filters,
      Set<EventProcessor> eventListeners,
      VersionSource versionSource,
      ReportSource idSource,
      ReportInfo storeHelper,
      Flag connectivityFlag,
      FeatureFlag appVersionFlag,
      Clock clock,
      NetworkTypeProvider networkTypeProvider,
      CompositeFilter compositeFilter) {
    // Each set is copied entry by entry into an EventProcessorList in the set's iteration order;
    // an empty set gives an empty list.
    EventProcessorList filter = new EventProcessorList();
    for (EventProcessor entry : filters) {
      filter.add(entry);
    }
    EventProcessorList eventListenerSet = new EventProcessorList();
    for (EventProcessor entry : eventListeners) {
      eventListenerSet.add(entry);
    }
    // The uploader and the thread factory are passed as classes, so the library constructs them
    // itself; both have a Context constructor and fetch their own dependencies through
    // ServiceLocator.get on that context.
    return new Analytics2Logger.Builder(appContext)
        .setFilters(filter)
        .setEventListeners(eventListenerSet)
        .setReportInfo(storeHelper)
        .setReportSource(idSource)
        .setConnectivityFlag(connectivityFlag)
        .setEventFilter(compositeFilter)
        .setAppVersionFlag(appVersionFlag)
        .setClock(clock)
        .setCachedValueSource(versionSource)
        .setUploaderClass(OxpAnalyticsUploader.class)
        .setConnectionTypeSource(networkTypeProvider)
        .setHandlerThreadFactoryClass(Analytics2HandlerThreadFactory.class)
        .build();
  }

  /**
   * Volatile so the unlocked read in provideLazyStructuredLogger sees a fully published logger; it
   * is written only while structuredLoggerLock is held.
   */
  private static volatile StructuredLogger structuredLogger;
  private static final Object structuredLoggerLock = new Object();
  static StructuredLogger createStructuredLogger(Analytics2Logger analyticsLogger) {
    return new SamplingLogger(analyticsLogger);
  }

  static StructuredLogger identityStructuredLogger(StructuredLogger carryOver) {
    return carryOver;
  }

  static CompositeFilter identityFilter(CompositeFilter compositeFilter) {
    return compositeFilter;
  }

  /**
   * Volatile for the same unlocked read in provideAnalyticsLogger; it is written only under
   * analyticsLoggerLock.
   */
  private static volatile Analytics2Logger analyticsLogger;
  private static final Object analyticsLoggerLock = new Object();

  /**
   * Binding ids for this module; subscribersKey and analyticsPrefsKey hold the same value, so they
   * name the same binding.
   */
  public static final class Keys {

    public static final int subscribersKey = BindingIds.BindingKeys.ANALYTICS_LOGGER_ID;

    public static final int filterKey = BindingIds.BindingKeys.FILTER_ID;

    public static final int configKey = BindingIds.BindingKeys.CLOCK_ID;

    public static final int listenersKey = BindingIds.BindingKeys.LISTENERS_ID;

    public static final int sessionKey = BindingIds.BindingKeys.SESSION_FLAG_ID;

    public static final int userIdKey = BindingIds.BindingKeys.USER_ID_SOURCE_ID;

    public static final int loggerKey = BindingIds.BindingKeys.ANALYTICS2_LOGGER_ID;

    public static final int structuredLoggerKey = BindingIds.BindingKeys.STRUCTURED_LOGGER_ID;

    /**
     * CompositeFilter.shouldFilter iterates the set bound under this key, which holds the event
     * filters id.
     */
    public static final int networkInfoKey = BindingIds.BindingKeys.EVENT_FILTERS_ID;

    public static final int appVersionKey = BindingIds.BindingKeys.APP_VERSION_FLAG_ID;

    public static final int pluginsKey = BindingIds.BindingKeys.PLUGINS_ID;

    public static final int dbKey = BindingIds.BindingKeys.REPORT_INFO_ID;

    public static final int eventListenersKey = BindingIds.BindingKeys.EVENT_LISTENERS_ID;

    public static final int compositeFilterKey = BindingIds.BindingKeys.COMPOSITE_FILTER_ID;

    public static final int analyticsPrefsKey = BindingIds.BindingKeys.ANALYTICS_LOGGER_ID;

    public static final int networkKey = BindingIds.BindingKeys.NETWORK_TYPE_PROVIDER_ID;

    public static final int versionSourceKey = BindingIds.BindingKeys.VERSION_SOURCE_ID;

    public static final int moduleKey = BindingIds.BindingKeys.ANALYTICS_MODULE_ID;
  }
}
