/*
 * Turns Phoenix update milestones into analytics events tagged with the release or flow they
 * belong to. The public report and log methods take either a ReleaseInfo or an UpdateFlow, and
 * every one of them funnels into logEventWithDetails, which builds a single event with a fixed
 * parameter set. Flow-based calls fall back to placeholder values when the flow is null, while
 * release-based calls always pass -1 as the update id so the update_id parameter is left off.
 */
package com.facebook.oxygen.appmanager.phoenix.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.phoenix.store.UpdateFlow;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;

public class UpdateAnalytics {
    /**
     * Resolved lazily; the logger is fetched from it on every logged event rather than held.
     */
    private final Provider<AnalyticsLogger> loggerProvider;
    private InjectionContext injectionContext;

    /**
     * Enters the injector scope so the constructor's provider lookup resolves against
     * injectionContext, and exits in finally so the scope is popped even if construction throws. A
     * new instance is made on each call, and key is not read.
     */
    public static final UpdateAnalytics getInstance(InjectionContext injectionContext, Object key) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new UpdateAnalytics(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public UpdateAnalytics(InjectionContext injectionContext) {
        // The context field is assigned only after this call.
        loggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext);
    }

    public void reportFailedForRelease(final String category,
                                       final String description,
                                       final ReleaseInfo releaseInfo) {
        // Release-based failures have no update id, so -1 is passed and update_id is omitted from
        // the event.
        logEventWithDetails(
                PhoenixEvents.updateFailed,
                -1,
                releaseInfo.packageName,
                releaseInfo.versionCode,
                releaseInfo.versionName,
                category,
                description);
    }

    public void reportFailedForFlow(final String category,
                                    final String description,
                                    final UpdateFlow flow) {
        logFlowEvent(
                PhoenixEvents.updateFailed,
                flow,
                category,
                description);
    }

    public void logEventForRelease(final EventType event,
                                   final ReleaseInfo releaseInfo) {
        logEventWithDetails(
                event,
                -1,
                releaseInfo.packageName,
                releaseInfo.versionCode,
                releaseInfo.versionName,
                null,
                null);
    }

    public void logEventForFlow(final EventType event,
                                final UpdateFlow flow) {
        logFlowEvent(
                event,
                flow,
                null,
                null);
    }

    private void logFlowEvent(final EventType event,
                              final UpdateFlow flow,
                              final String category,
                              final String description) {
        // Defaults for a null flow: -1 suppresses update_id, while "unknown" and 0 still give the
        // event its package and version fields.
        long updateId = -1;
        String packageName = "unknown";
        int versionCode = 0;
        String versionName = "unknown";
        if (flow != null) {
            updateId = flow.getUpdateId();
            packageName = flow.getReleasePackageName();
            versionCode = flow.getReleaseVersionCode();
            versionName = flow.getReleaseVersionName();
        }
        logEventWithDetails(
                event,
                updateId,
                packageName,
                versionCode,
                versionName,
                category,
                description);
    }

    public void logEventWithDetails(final EventType event,
                                    final long updateId,
                                    final String packageName,
                                    final int versionCode,
                                    final String versionName,
                                    final String category,
                                    final String description) {
        final AnalyticsLogger analyticsLogger = loggerProvider.get();
        final EventBuilder eventLogger = analyticsLogger.log(event);
        // Unsampled events are dropped before any parameters are added, so that work is done only
        // for events that will actually be sent.
        if (!eventLogger.isSampled()) {
            return;
        }
        // -1 is the sentinel for no update id; any other value, including 0, is sent.
        if (updateId != -1) {
            eventLogger.addParam("update_id", updateId);
        }
        eventLogger.addParam("package_name", packageName);
        eventLogger.addParam("version_code", versionCode);
        eventLogger.addParam("version_name", versionName);
        // category and description are added only when non-null, so stage and success events carry
        // neither.
        if (category != null) {
            eventLogger.addParam("category", category);
        }
        if (description != null) {
            eventLogger.addParam("description", description);
        }
        eventLogger.log();
    }

}
