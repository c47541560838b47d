/*
 * Turns taps and swipes on zero-rating and wifi-upsell notifications into job-queue work. The
 * create*Intent methods build PendingIntents that carry an action and the package name. When one
 * fires, handleWork logs a tapped or swiped analytics event, and tap actions also launch the stub
 * install activity for that package. Instances are built through the injector via create, and
 * WorkerProvider reports the same worker id as the worker itself.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * This class handles notification interaction feedback:
 *
 *   <li> Both swipe-out and tap out feedback, which was given to the notification
 *   <li> Analytics logging
 */
public class ZeroRatingNotificationWorker extends JobWorker {
    /**
     * handleWork matches these four action strings exactly, so each create*Intent method must set
     * one of them or the fired intent is silently ignored.
     */
    private static final String ACTION_ZERO_RATING_OPENED = "zr_opened";
    private static final String ACTION_ZERO_RATING_DELETED = "zr_deleted";
    private static final String ACTION_WIFI_UPSELL_OPENED = "wifi_upsell_opened";
    private static final String ACTION_WIFI_UPSELL_DELETED = "wifi_upsell_deleted";
    /**
     * This key serves three roles: the PendingIntent extra, the analytics parameter name and the
     * extra passed to the stub activity.
     */
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String NOTIFICATION_TRAMPOLINE = "ZeroRatingNotificationWorker_NOTIFICATION_TRAMPOLINE";
    private static final String STUB_INSTALL_ACTIVITY_CLASS =
            "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity";
    private static final String ZERO_RATING_NOTIFICATION_ACTION_WORKER_ID =
            "appmanager.zerorating.notification.ZeroRatingNotificationWorker";

    private Provider<ErrorLogger> errorReporter;
    private final Provider<Context> context;
    private final Provider<AnalyticsLogger> analytics;
    private InjectionContext injectionContext;

    public static final Provider createProvider(InjectionContext injector) {
        return InjectorRegistry.getProvider(BindingIds.BindingKeys.ZERO_RATING_NOTIFICATION_WORKER, injector, null);
    }

    /**
     * enterScope and exitScope wrap construction in try/finally, so the injector scope is popped
     * even if the constructor throws.
     */
    public static final ZeroRatingNotificationWorker create(InjectionContext injector, Object unused) {
        try {
            InjectorRegistry.enterScope(injector);
            return new ZeroRatingNotificationWorker(injector, ContextProviders.getContextFromScope(injector));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    /**
     * Lazy providers defer resolving the error logger, context and analytics logger until their
     * first get() call.
     */
    public ZeroRatingNotificationWorker(InjectionContext injector, Context applicationCtx) {
        super(applicationCtx);
        errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
        context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
        analytics = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
        injectionContext = new InjectionContext(0, injector);
    }

    @Deprecated
    PendingIntent createWifiUpsellOpenedIntent(String packageName) {
        // Android 12 (API 31) blocks activities started from a notification trampoline, so the
        // stub activity launched later by handleWork will not appear. Only a warning is logged,
        // and the intent is still built and returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            errorReporter.get().logWarning(
                NOTIFICATION_TRAMPOLINE,
                    "stub activity will not be opened as sdk >= 31");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_WIFI_UPSELL_OPENED);
        // Categories take part in Intent equality but extras do not. Adding the package name as a
        // category keeps PendingIntents for different packages from collapsing into one.
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return super.createPendingIntent(intent, 0);
    }

    /**
     * Swipe-out intent for the wifi upsell. It is built the same way as the tap intent but without
     * the API 31 warning, because no activity is started for it.
     */
    PendingIntent createWifiUpsellDeletedIntent(String packageName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_WIFI_UPSELL_DELETED);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return super.createPendingIntent(intent, 0);
    }

    @Deprecated
    PendingIntent createZeroRatingOpenedIntent(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            errorReporter.get().logWarning(
                NOTIFICATION_TRAMPOLINE, "stub activity will not be opened as sdk >= 31");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_ZERO_RATING_OPENED);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return super.createPendingIntent(intent, 0);
    }

    PendingIntent createZeroRatingDeletedIntent(String packageName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ZERO_RATING_DELETED);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return super.createPendingIntent(intent, 0);
    }

    /**
     * Tap actions log and then open the stub activity, while swipe actions only log. Any other
     * action, including null, falls through with no effect.
     */
    @Override
    protected void handleWork(Intent intent) {
        String action = intent.getAction();
        if (ACTION_ZERO_RATING_OPENED.equals(action)) {
            logEvent(ZeroRateAnalytics.zeroRateTappedEvent, intent);
            startStubActivity(intent);
        } else if (ACTION_WIFI_UPSELL_OPENED.equals(action)) {
            logEvent(WifiUpsellAnalytics.wifiUpsellTappedEvent, intent);
            startStubActivity(intent);
        } else if (ACTION_ZERO_RATING_DELETED.equals(action)) {
            logEvent(ZeroRateAnalytics.zeroRateSwipedEvent, intent);
        } else if (ACTION_WIFI_UPSELL_DELETED.equals(action)) {
            logEvent(WifiUpsellAnalytics.wifiUpsellSwipedEvent, intent);
        }
    }

    private void logEvent(EventType event, Intent intent) {
        com.facebook.analytics2.logger.EventBuilder loggerTag = analytics.get().log(event);
        // Unsampled events are dropped without calling log(). A missing package extra only omits
        // the parameter; the event is still logged.
        if (loggerTag.isSampled()) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            if (packageName != null) {
                loggerTag.addParam(EXTRA_PACKAGE_NAME, packageName);
            }
            loggerTag.log();
        }
    }

    private void startStubActivity(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // The package name becomes the intent action, and the explicit class name pins the
        // component to StubInstallActivity in the app manager package.
        Intent stubActivityIntent = new Intent(packageName);
        stubActivityIntent.setClassName(SdkConstants.APP_MANAGER_PACKAGE, STUB_INSTALL_ACTIVITY_CLASS);
        stubActivityIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        // NEW_TASK is required to start an activity from a non-activity context. NEW_DOCUMENT,
        // together with the per-package action and category, gives each package its own document
        // task.
        stubActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
        stubActivityIntent.addCategory(PendingNotifications.notificationTag(packageName));
        stubActivityIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // This runs on the worker's thread right after logging. On API 31 and later it is the
        // start that the warning in the create*Opened methods refers to.
        context.get().startActivity(stubActivityIntent);
    }

    /**
     * Wraps the worker's injector provider so the job queue can look it up. Its id matches the
     * worker's own getWorkerId.
     */
    public static class WorkerProvider extends WorkerInfo {
        public static final WorkerProvider create(InjectionContext injector, Object unused) {
            return new WorkerProvider(ZeroRatingNotificationWorker.createProvider(injector));
        }

        public WorkerProvider(Provider<ZeroRatingNotificationWorker> workerProvider) {
            super(workerProvider);
        }

        @Override
        public String getWorkerId() {
            return ZERO_RATING_NOTIFICATION_ACTION_WORKER_ID;
        }
    }

    @Override
    protected String getWorkerId() {
        return ZERO_RATING_NOTIFICATION_ACTION_WORKER_ID;
    }
}
