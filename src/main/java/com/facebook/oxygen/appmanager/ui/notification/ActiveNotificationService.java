/*
 * Handles the delete-notification-and-start-activity action: it launches an Intent carried as an
 * extra, then removes notifications for a group key and a list of package names through
 * NotificationStore. onCreate injects the ErrorReporter, NotificationStore and InitGate, and
 * onHandleIntent waits on the InitGate before dispatching. Any other action is reported under
 * UNKNOWN_INTENT_KEY.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterProvider;
import com.facebook.oxygen.common.init.InitGate;

import java.util.List;

import javax.inject.Inject;

/**
 * Implements handling of current active notifications
 */
public class ActiveNotificationService extends BaseIntentService {
  private static final String TAG = ActiveNotificationService.class.getName();
  /**
   * TAG is the fully qualified class name, so the key is that name followed by _UNKNOWN_INTENT.
   */
  private static final String UNKNOWN_INTENT_KEY = TAG + "_UNKNOWN_INTENT";

  @Inject ErrorReporter errorReporter;
  @Inject NotificationStore notificationManager;
  @Inject InitGate appManagerState;

  public ActiveNotificationService() {
    super(ActiveNotificationService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    inject(ActiveNotificationService.class, this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    appManagerState.awaitInitialized();

    switch (intent.getAction()) {
      case "com.facebook.oxygen.appmanager.ui.notification.DELETE_NOTIF_AND_START_ACTIVITY":
        // The activity starts before the notifications are removed, and a missing activity_intent
        // extra launches nothing but does not stop the removal.
        startActivityFromIntent(intent);
        removeNotifications2(intent);
        break;
      default:
        // The whole intent string is reported, not just the action.
        errorReporter.reportError(UNKNOWN_INTENT_KEY, intent.toString());
        break;
    }
  }

  private void startActivityFromIntent(Intent intent) {
    Intent activityIntent = intent.getParcelableExtra("activity_intent");
    if (activityIntent != null) {
      this.startActivity(activityIntent);
    }
  }

  private void removeNotifications2(Intent intent) {
    DebugLogger.debug(TAG, "removeNotifications()");
    List<String> packageNamesToRemove =
        intent.getStringArrayListExtra("remove_packages_extra");
    String groupKey = intent.getStringExtra("group_key_extra");
    // Removal needs a non-null, non-empty package list and a non-null group key. If any of these
    // is missing, the call is skipped and nothing is reported.
    if (packageNamesToRemove != null &&
        !packageNamesToRemove.isEmpty() &&
        groupKey != null) {
      notificationManager.removeNotifications(groupKey, packageNamesToRemove);
    }
  }

  private static <T extends Context> void inject(Class<T> clazz, T instance) {
    final Class<T> discard = clazz;
    injectDependencies(discard, instance, instance);
  }

  private static void injectDependencies(
        Class clazz,
        Object instance,
        Context context) {
    // The instance is cast back to this service, and NotificationStore and InitGate come from
    // their getInstance methods with null as the second argument.
    final InjectionContext injector = ServiceLocator.get(context);
    injectFields(
        (ActiveNotificationService) instance,
        ErrorReporterProvider.getInstance(injector),
        NotificationStore.getInstance(injector, null),
        InitGate.getInstance(injector, null));
  }

  static void injectFields(
      ActiveNotificationService instance,
      ErrorReporter errorReporter,
      NotificationStore notificationManager,
      InitGate appManagerState) {
    instance.errorReporter = errorReporter;
    instance.notificationManager = notificationManager;
    instance.appManagerState = appManagerState;
  }
}
