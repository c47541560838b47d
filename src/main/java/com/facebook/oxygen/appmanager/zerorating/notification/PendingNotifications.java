/*
 * Persists the set of package names awaiting a zero rating notification in shared preferences,
 * under one fixed key. It also offers static helpers that give a package's notification tag and id
 * and test whether a package is enabled. The read and both updates are synchronized on the
 * instance, so updates through one instance can't overwrite each other. Each update copies the
 * stored set, changes the copy and writes it back with apply.
 */
package com.facebook.oxygen.appmanager.zerorating.notification;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class PendingNotifications {

  private final Provider<SharedPreferences> preferences;
  private InjectionContext scope;

  public static final PendingNotifications create(final InjectionContext injector, final Object dummy) {
    try {
      InjectorRegistry.enterScope(injector);
      return new PendingNotifications(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PendingNotifications(final InjectionContext injector) {
    this.preferences = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, scope);
    this.scope = new InjectionContext(0, injector);
  }

  /**
   * Returns an immutable copy, empty when nothing is stored, so callers can't change the stored
   * set through it.
   */
  public synchronized ImmutableSet<String> getPendingPackages() {
    return ImmutableSet.copyOf(preferences.get().getStringSet(
        "/oxygen/app_manager/zerorate/notifications/pending/", new HashSet<String>()));
  }

  public synchronized void addPendingPackages(Collection<String> packageNames) {
    // The set returned by getStringSet must not be modified, so work on a copy.
    Set<String> pending = new HashSet<>(preferences.get().getStringSet(
        "/oxygen/app_manager/zerorate/notifications/pending/", new HashSet<String>()));
    // Names already present change nothing, because the copy is a set; apply updates the in-memory
    // preferences at once and writes to disk later.
    pending.addAll(packageNames);
    preferences.get().edit().putStringSet(
        "/oxygen/app_manager/zerorate/notifications/pending/", pending).apply();
  }

  public synchronized void removePendingPackages(Collection<String> packageNames) {
    // The set returned by getStringSet must not be modified, so work on a copy.
    Set<String> pending = new HashSet<>(preferences.get().getStringSet(
        "/oxygen/app_manager/zerorate/notifications/pending/", new HashSet<String>()));
    // Names not in the set are ignored; removing the last name stores an empty set and leaves the
    // key in place.
    pending.removeAll(packageNames);
    preferences.get().edit().putStringSet(
        "/oxygen/app_manager/zerorate/notifications/pending/", pending).apply();
  }

  public static String notificationTag(String packageName) {
    // For example, "com.example.app" gives "ZERO_RATED_NOTIF_FOR_com.example.app"; since the id is
    // shared, this tag alone tells apart the notifications of different packages.
    return "ZERO_RATED_NOTIF_FOR_" + packageName;
  }

  public static int notificationId(String packageName) {
    // Returns 1 for every package and ignores the argument; notify and cancel stay paired because
    // ZeroRatingNotifier passes both helpers' results to each call.
    return 1;
  }

  public static boolean isPackageEnabled(PackageInfo packageInfo) {
    // A PackageInfo with null applicationInfo counts as disabled rather than throwing.
    return packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled;
  }
}
