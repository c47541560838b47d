/*
 * Handles intents on BaseIntentService's worker path. For the force-sync-check alarm action it
 * logs a sampled analytics event with the request ID and caller, then calls stopScheduling on the
 * scheduler manager. Any other action is logged as a warning and reported as an error. onCreate
 * fills every dependency from the service locator, so they are set before onHandleIntent runs.
 */
package com.facebook.oxygen.appmanager.firstparty.settings;

import android.content.Context;
import android.content.Intent;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.FirstPartyEvents;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;
import com.facebook.oxygen.common.verification.SignatureVerifier;

import javax.inject.Inject;

/**
 * {@link android.app.Service} that will react to every type of intent it receives and then
 * fall under one of these 2 cases:
 * <p>
 * - Log the force sync check and trigger a sync through {@link SyncScheduler}
 * - Report that the intent it received is unknown
 */
public class FirstPartyForceSyncService extends BaseIntentService {
  @Inject AnalyticsLogger analyticsLogger;
  @Inject SignatureVerifier settings;
  @Inject ErrorReporter errorReporter;
  @Inject SchedulerManager scheduler;

  public FirstPartyForceSyncService() {
    super("FirstPartyForceSyncService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Injection runs after super.onCreate() and must finish before any intent is handled, because
    // onHandleIntent dereferences every injected field.
    injectMe(FirstPartyForceSyncService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // prepare() on the signature verifier runs for every intent, before the action is checked.
    settings.prepare();

    DebugLogger.debug("FirstPartyForceSyncService", "onHandleIntent(): %s", intent);
    final String action = intent.getAction();

    // With the constant on the left, a null action falls through to the unknown-action branch
    // instead of throwing.
    if ("com.facebook.oxygen.appmanager.firstparty.settings.ALARM_FORCE_SYNC_CHECK"
        .equals(action)) {
      // getStringExtra gives null for a missing extra; these values are read only to become event
      // parameters.
      final String requestId = intent.getStringExtra("request_id");
      final String caller = intent.getStringExtra("caller");
      final EventBuilder logEvent =
          analyticsLogger.log(FirstPartyEvents.forcedSyncCheckExecutingEvent);
      // Parameters are attached and the event is sent only when it is sampled; the scheduler call
      // below runs either way.
      if (logEvent.isSampled()) {
        logEvent.addParam("request_id", requestId);
        logEvent.addParam("caller", caller);
        logEvent.log();
      }

      scheduler.stopScheduling();
    } else {
      DebugLogger.warn(
          "FirstPartyForceSyncService", "onHandleIntent(): unknown intent received=%s", intent);
      // The reported message includes the raw action, which reads "null" when the intent carried
      // none.
      errorReporter.reportError(
          "FIRST_PARTY_SETTINGS_SERVICE_UNKNOWN_ACTION", "Unrecognized action = " + action);
    }
  }

  static void inject(
      FirstPartyForceSyncService service,
      AnalyticsLogger analyticsLogger,
      SignatureVerifier settings,
      ErrorReporter errorReporter,
      SchedulerManager scheduler) {
    service.analyticsLogger = analyticsLogger;
    service.settings = settings;
    service.errorReporter = errorReporter;
    service.scheduler = scheduler;
  }

  private static <T extends Context> void injectMe(Class<T> cls, T context) {
    // The service is both the instance to fill and the context used to find its injector.
    injectMe(cls, context, context);
  }

  private static void injectMe(Class cls, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    inject(
        (FirstPartyForceSyncService) instance,
        AnalyticsLogger.createInstance(injector, null),
        (SignatureVerifier) InjectorRegistry.getInstance(BindingIds.BindingKeys.CALLER_VERIFIER, injector),
        ErrorReporterProvider.getInstance(injector),
        (SchedulerManager) InjectorRegistry.getInstance(BindingIds.BindingKeys.SCHEDULER_MANAGER, injector));
  }
}
