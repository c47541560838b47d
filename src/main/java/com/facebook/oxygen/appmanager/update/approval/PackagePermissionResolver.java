/*
 * Answers permission questions for update approval: what an installed package already requests,
 * which permissions an update adds on top of that, and which names in a set the platform rates as
 * dangerous. getPermissionsForUpdate subtracts the installed set from the update's tags, and
 * filterDangerousPermissions then looks each name up in the PackageManager. A single instance is
 * built lazily under a class lock and shared.
 */
package com.facebook.oxygen.appmanager.update.approval;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Resolves package permissions.
 */
public class PackagePermissionResolver {
  private static volatile PackagePermissionResolver instance;
  private final Provider<PackageManager> packageManager;
  private final Provider<PackageEnumerator> packageEnumerator;
  private InjectionContext injectionScope;

  public static final PackagePermissionResolver getInstance(
      InjectionContext context, Object unused) {
    if (instance == null) {
      synchronized (PackagePermissionResolver.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, context);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new PackagePermissionResolver(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  public PackagePermissionResolver(InjectionContext context) {
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionScope);
    packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionScope);
    injectionScope = new InjectionContext(0, context);
  }

  /**
   * Returns the permissions requested by the installed package.
   */
  public Set<String> getInstalledPermissions(String packageName) {
    // GET_PERMISSIONS is needed for requestedPermissions to be filled in; preloaded stubs are
    // filtered out, so a package that is only a stub counts as absent and yields an empty set.
    Optional<PackageInfo> packageInfo =
        packageEnumerator.get().getFilteredPackageInfo(
            packageName,
            PackageEnumerator.PackageFilter.EXCLUDE_PRELOADED_STUBS,
            PackageManager.GET_PERMISSIONS);
    return packageInfo.isPresent() ? extractRequestedPermissions(packageInfo.get())
        : ImmutableSet.<String>of();
  }

  /** Returns True if the specified permission name AOSP marks as being dangerous. */
  public boolean isDangerousPermission(String permissionName)
      throws PackageManager.NameNotFoundException {
    // getPermissionInfo throws NameNotFoundException for an unknown name, which this method passes
    // on. Only the base protection bits are compared, so a dangerous level with extra flag bits
    // set still matches.
    PermissionInfo permission = packageManager.get().getPermissionInfo(permissionName, 0 /* flags */);
    return (permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
        PermissionInfo.PROTECTION_DANGEROUS;
  }

  /** Combines the update's permission set with the installed package's permissions. */
  public Set<String> getPermissionsForUpdate(UpdateInfo update) {
    // The result is the update's tags minus what the installed package requests, as a Guava view:
    // tags {A, B} and installed {A} give {B}; with nothing installed every tag is returned.
    return Sets.difference(
        update.getTags(),
        getInstalledPermissions(update.getPackageName()));
  }

  /** Returns the dangerous permissions (based on AOSP) from the input permission set. */
  public Set<String> filterDangerousPermissions(Set<String> permissions) {
    Set<String> dangerousPermissions = Sets.newHashSet();
    for (String permission : permissions) {
      // A name the PackageManager does not know is dropped rather than failing the whole filter,
      // so it never counts as dangerous; an empty input gives an empty set.
      try {
        if (isDangerousPermission(permission)) {
          dangerousPermissions.add(permission);
        }
      } catch (PackageManager.NameNotFoundException nnfe) {
        // unknown permissions are skipped
      }
    }
    return dangerousPermissions;
  }

  private Set<String> extractRequestedPermissions(PackageInfo packageInfo) {
    // requestedPermissions is null when the package requests none; copyOf also removes duplicate
    // names.
    return (packageInfo.requestedPermissions == null) ? ImmutableSet.<String>of() :
        ImmutableSet.copyOf(packageInfo.requestedPermissions);
  }
}
