/*
 * Reads the scheduled notifications from preferences, posts each one whose time is earlier than
 * the clock's now, and saves the remaining entries. The stored schedule is three parallel lists of
 * times, types and packages that share one index per entry, so all three are edited together.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Periodic work that posts the scheduled notifications whose time has passed. */
public class NotificationSchedulingTask implements PeriodicWorkTask {

  public static final NotificationSchedulingTask create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NotificationSchedulingTask(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  NotificationSchedulingTask(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    mScheduledNotificationsProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NOTIFICATION_PREFS, injectionContext);
    mInstallNotificationManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_NOTIFICATION_MANAGER, injectionContext);
    mClock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
  }

  @Override
  public void run() {
    List<List<String>> scheduledNotifs = mScheduledNotificationsProvider.get()
        .getScheduledNotifications();

    // A null result ends the run without posting or saving.
    if (scheduledNotifs == null) {
      return;
    }

    // Times are decimal strings parsed as longs and compared with Clock.now(), so they must use
    // that clock's unit and epoch.
    List<String> times = scheduledNotifs.get(0);
    List<String> notifTypes = scheduledNotifs.get(1);
    List<String> packages = scheduledNotifs.get(2);

    List<Integer> indexToRemove = new ArrayList<>();
    for (int i = 0; i < times.size(); i++) {
      if (Long.parseLong(times.get(i)) < mClock.get().now()) {
        String notificationType = notifTypes.get(i);
        String packageName = packages.get(i);
        // An unknown type makes postNotification throw IllegalArgumentException. That aborts the
        // run before saving, so every entry stays stored.
        mInstallNotificationManager.get().postNotification(packageName, notificationType);
        indexToRemove.add(i);
      }
    }

    // Don't write into storage if nothing's changed
    if (indexToRemove.isEmpty()) {
      return;
    }

    // Removing from the highest index down keeps the lower indexes valid. With due indexes [1, 3],
    // removing 3 then 1 is correct, whereas removing 1 first would shift the old entry 3 to index
    // 2.
    Collections.sort(indexToRemove, Collections.reverseOrder());

    // Because the loop variable is an int, remove(int) removes by position. An Integer variable
    // would call remove(Object) and remove by value.
    for (int index : indexToRemove) {
      times.remove(index);
      notifTypes.remove(index);
      packages.remove(index);
    }

    mScheduledNotificationsProvider.get().saveScheduledNotifications(times, notifTypes, packages);
  }

  @Override
  public String getName() {
    return "NotificationSchedulingPeriodWork";
  }

  private final Provider<NotificationPrefs> mScheduledNotificationsProvider;

  private final Provider<InstallNotificationManager> mInstallNotificationManager;

  private final Provider<com.facebook.common.time.Clock> mClock;

  private InjectionContext injectionContext;
}
