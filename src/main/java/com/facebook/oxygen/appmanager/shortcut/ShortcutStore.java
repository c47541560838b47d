/*
 * Keeps a set of package names under one preference key. Every method is synchronized on the
 * store. add and remove each read the set, change a copy and write the whole copy back with
 * commit.
 */
package com.facebook.oxygen.appmanager.shortcut;

import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.prefs.SharedPreferencesProvider;

import java.util.HashSet;
import java.util.Set;

/** The packages waiting for their home-screen shortcut, kept in the app's preferences. */
public class ShortcutStore {
  private static final String KEY = "/oxygen/app_manager/shortcut/pending_packages";

  private final SharedPreferences preferences;

  public static ShortcutStore get(InjectionContext injector) {
    return new ShortcutStore(SharedPreferencesProvider.get(injector));
  }

  ShortcutStore(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public synchronized boolean contains(String packageName) {
    // A missing key reads as an empty set, so contains is false until the first add.
    return preferences.getStringSet(KEY, new HashSet<String>()).contains(packageName);
  }

  public synchronized void add(String packageName) {
    // The set that getStringSet returns must not be modified, so the change is made on a copy.
    Set<String> packages = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
    packages.add(packageName);
    // commit writes before returning, so the new set is stored before the lock is released; adding
    // a name already present just rewrites the same set.
    preferences.edit().putStringSet(KEY, packages).commit();
  }

  public synchronized void remove(String packageName) {
    Set<String> packages = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
    packages.remove(packageName);
    preferences.edit().putStringSet(KEY, packages).commit();
  }
}
