package com.facebook.oxygen.common.packageguard;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Provides package manager instances, wrapped in a {@link GuardedPackageManager} when the package
 * guard is enabled.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PackageManagerProvider {

  /**
   * Returns the package manager of the given context.
   *
   * @param context context to take the package manager from
   * @return the context's PackageManager, or null when the context is null
   */
  public static PackageManager getPackageManager(
      final Context context, final String accessingPackageName) {
    if (context != null) {
      return context.getPackageManager();
    }
    return null;
  }

  /**
   * Returns the package manager of the given context, wrapped so that the listener is notified of
   * package accesses when the package guard is enabled.
   *
   * @param context context to take the package manager from
   * @param listener listener to notify of package accesses
   * @return PackageManager instance, or null when the context is null
   */
  public static PackageManager getGuardedPackageManager(
      final Context context, final GuardedPackageManager.PackageAccessListener listener) {
    // A null context yields null rather than an exception.
    if (context == null) {
      return null;
    }
    final PackageManager pm = context.getPackageManager();
    // Wrapping needs a manager, a listener and the guard enabled. In every other case the plain
    // manager comes back, so callers must not expect a GuardedPackageManager from this method.
    if ((pm != null) && (listener != null) && isGuardEnabled()) {
      return new GuardedPackageManager(pm, listener);
    }
    return pm;
  }

  private static boolean isGuardEnabled() {
    return false;
  }
}
