/*
 * Runs as a job-queue worker for the delete-and-start action built by createDeletePendingIntent.
 * That pending intent carries a group key, a list of package keys and a wrapped activity intent as
 * extras. handleWork first launches the wrapped activity, then asks the NotificationStore to drop
 * those packages from the group. The nested queue class builds its descriptor from this worker's
 * provider and reports the same WORKER_ID. Dependencies are held as providers and fetched with
 * get() at each use.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;
import com.facebook.secure.intent.IntentLaunchers;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker that starts the activity of a tapped notification and removes its packages from the
 * notification group.
 */
public class ActiveNotificationWorker extends JobWorker {

    /**
     * Queue descriptor for this worker: getInstance builds it from the worker's provider, and
     * getWorkerId returns the same id the worker reports, so both sides name the same queue.
     */
    public static class ActiveNotificationWorkerQueue extends WorkerInfo {
        public static final ActiveNotificationWorkerQueue getInstance(InjectionContext injector, Object avoidNullInstance) {
            return new ActiveNotificationWorkerQueue(ActiveNotificationWorker.getProvider(injector));
        }

        public ActiveNotificationWorkerQueue(Provider<ActiveNotificationWorker> provider) {
            super(provider);
        }

        @Override
        public String getWorkerId() {
            return ActiveNotificationWorker.WORKER_ID;
        }
    }

    /** Logger that can be used to keep track of errors. */
    private final Provider<ErrorLogger> errorReporterProvider;

    private final Provider<NotificationStore> notificationQueueProvider;

    private final Provider<Context> contextProvider;

    private InjectionContext injectionContext;

    /**
     * Shared by the worker and its queue descriptor, so the two ids cannot drift apart.
     */
    private static final String WORKER_ID = "appmanager.ui.notification.ActiveNotificationWorker";

    /**
     * Action of the intent built by createDeletePendingIntent; handleWork acts only on intents
     * whose action equals this string.
     */
    private static final String DELETE_NOTIF_AND_START_ACTIVITY_INTENT =
            "com.facebook.oxygen.appmanager.ui.notification.DELETE_NOTIF_AND_START_ACTIVITY";

    /**
     * Extra holding the nested Intent that startActivityFromIntent launches.
     */
    private static final String ACTIVITY_INTENT_EXTRA = "activity_intent";

    /** Package keys to remove from the notification group named by {@link #GROUP_EXTRA}. */
    private static final String REMOVE_PACKAGES_EXTRA = "remove_packages_extra";

    /**
     * Extra holding the group key passed to NotificationStore.removeNotifications.
     */
    private static final String GROUP_EXTRA = "group_key_extra";

    public ActiveNotificationWorker(
            InjectionContext input,
            Context context) {
        super(context);
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injectionContext);
        this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
        this.notificationQueueProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.notificationStoreKey);
        this.injectionContext = new InjectionContext(0, input);
    }

    /**
     * Builds a one-shot pending intent that routes a notification tap through this worker. The
     * caller's action goes in as a category, so intents with different actions are not
     * filterEquals-equal, while all share the one intent action used for dispatch. On API 31 and
     * later a warning is logged, but the intent is still built and returned.
     */
    @Deprecated
    PendingIntent createDeletePendingIntent(
            String activeGroupKey, String action, ArrayList<String> packageHashKeys, Intent activityIntent) {
        if (Build.VERSION.SDK_INT >= 31) {
            errorReporterProvider
                    .get()
                    .logWarning(
                            "ActiveNotificationWorker__NOTIFICATION_TRAMPOLINE",
                            "deprecated method, should not be called with api >= 31");
        }

        final Intent deleteIntent = new Intent(DELETE_NOTIF_AND_START_ACTIVITY_INTENT);
        deleteIntent.addCategory(action);
        deleteIntent.putStringArrayListExtra(REMOVE_PACKAGES_EXTRA, packageHashKeys);
        deleteIntent.putExtra(GROUP_EXTRA, activeGroupKey);
        deleteIntent.putExtra(ACTIVITY_INTENT_EXTRA, activityIntent);
        return createPendingIntent(deleteIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    @Override
    protected void handleWork(Intent intent) {
        // Dispatch on the intent action; only the delete-and-start action is handled.
        byte actionIndex = -1;
        // Matches the action by hash first and then by equals, so a different string with a
        // colliding hash still falls through to the warning branch.
        switch (intent.getAction().hashCode()) {
            case 582406815:
            {
                if (intent.getAction().equals(DELETE_NOTIF_AND_START_ACTIVITY_INTENT)) {
                    actionIndex = (byte) 0;
                }
                break;
            }
        }
        switch (actionIndex) {
            case 0:
            {
                // The activity is launched before the entries are removed. Each step returns early
                // on its own when its extras are missing, so a missing activity intent does not
                // stop the removal.
                startActivityFromIntent(intent);
                removeNotifications(intent);
                return;
            }
            default:
            {
                // Any other action is logged with the full intent and otherwise ignored.
                errorReporterProvider.get()
                        .logWarning("ActiveNotificationWorker__UNKNOWN_INTENT", intent.toString());
                return;
            }
        }
    }

    @Override
    protected String getWorkerId() {
        return WORKER_ID;
    }

    private void startActivityFromIntent(Intent intent) {
        // A missing activity extra is not treated as an error; the tap then only clears the
        // notification entries.
        final Intent activityIntent = intent.getParcelableExtra(ACTIVITY_INTENT_EXTRA);
        if (activityIntent == null) {
            return;
        }

        IntentLaunchers.getInstance().getLauncher().launchActivity(activityIntent, this.contextProvider.get());
    }

    private void removeNotifications(Intent intent) {
        DebugLogger.debug("ActiveNotificationWorker", "removeNotifications()");

        final List<String> packageNames = intent.getStringArrayListExtra(REMOVE_PACKAGES_EXTRA);
        final String groupKey = intent.getStringExtra(GROUP_EXTRA);

        // Removal needs both a non-empty package list and a group key; for example, a group key
        // with an empty list does nothing.
        if (packageNames == null || packageNames.isEmpty() || groupKey == null) {
            return;
        }

        notificationQueueProvider.get().removeNotifications(groupKey, packageNames);
    }

    public static final Provider<ActiveNotificationWorker> getProvider(InjectionContext injector) {
        return InjectorRegistry.getProvider(NotificationModule.NotificationResources.activeNotificationWorkerId, injector, null);
    }

    /**
     * Builds the worker inside the injector scope so the context lookup resolves against it. The
     * finally block exits the scope even if construction throws.
     */
    public static final ActiveNotificationWorker getInstance(InjectionContext injector, Object avoidNullInstance) {
        try {
            InjectorRegistry.enterScope(injector);
            return new ActiveNotificationWorker(injector, ContextProviders.getContextFromScope(injector));
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
