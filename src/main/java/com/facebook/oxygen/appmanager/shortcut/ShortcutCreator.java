/*
 * Looks up a package's launch intent and label through the package manager and builds a compat
 * shortcut keyed by the package name. It then hands that shortcut to ShortcutManagerCompat as a
 * pin request. The get factory pulls the Context from the injector, while the package-private
 * constructor takes one directly.
 */
package com.facebook.oxygen.appmanager.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/** Asks the launcher to pin a home-screen shortcut that opens a package's launch activity. */
public class ShortcutCreator {
  private final Context context;

  public static ShortcutCreator get(InjectionContext injector) {
    return new ShortcutCreator((Context) InjectorRegistry.getInstance(BindingKeys.CONTEXT, injector));
  }

  ShortcutCreator(Context context) {
    this.context = context;
  }

  /** Returns false when the package has no launch activity or the launcher takes no shortcuts. */
  public boolean create(String packageName) {
    PackageManager packageManager = context.getPackageManager();
    // A shortcut with no launch intent would have nothing to open, so the method stops before
    // building anything.
    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
    if (launchIntent == null) {
      DebugLogger.warn("ShortcutCreator", "No launch activity in %s", packageName);
      return false;
    }
    CharSequence label;
    try {
      ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
      label = packageManager.getApplicationLabel(info);
    } catch (PackageManager.NameNotFoundException e) {
      label = packageName;
    }
    // build() rejects an empty short label, so a null or empty app label also falls back to the
    // package name.
    if (label == null || label.length() == 0) {
      label = packageName;
    }
    // The package name doubles as the shortcut id, so repeated requests for one package use the
    // same id.
    ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, packageName)
        .setShortLabel(label)
        .setIntent(launchIntent.setAction(Intent.ACTION_MAIN))
        .build();
    // The callback is null, so no notice comes back when the user accepts or declines the pin;
    // true only means the request could be made.
    return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
  }
}
