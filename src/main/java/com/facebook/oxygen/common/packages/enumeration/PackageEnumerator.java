package com.facebook.oxygen.common.packages.enumeration;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * PackageEnumerator allows to enumerate packages and provides a variety of functions for
 * extracting parts of {@link PackageInfo} or converting it into more compact representations.
 */
@SuppressLint("GetPackageInfoFlag")
public class PackageEnumerator {
  /** Filter to apply while enumerating packages */
  public static enum PackageFilter {
    /** Do not filter any packages, include everything. */
    INCLUDE_ALL,

    /** Exclude preloaded stubs from the list of returned packages */
    EXCLUDE_PRELOADED_STUBS,

    /** Exclude full versions of packages and keep only the preloaded stubs. */
    EXCLUDE_FULL_VERSIONS
  }

  private final Provider<PackageManager> packageManagerProvider;
  private InjectionContext injectionContext;

  /** Creates an instance within the scope of {@code injector}. */
  public static final PackageEnumerator createInstance(InjectionContext injector, Object unusedArgument) {
    // The scope is entered before construction and always exited in finally, even if the
    // constructor throws. unusedArgument is never read.
    try {
      InjectorRegistry.enterScope(injector);
      return new PackageEnumerator(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PackageEnumerator(InjectionContext injector) {
    // The injection context is not yet set when the provider is obtained.
    packageManagerProvider =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Returns a list of packages installed on this device, narrowed down by {@code filter}. Each
   * {@link PackageInfo} is requested with the given {@code flags}.
   */
  @SuppressWarnings("CheckReturnValue")
  public List<PackageInfo> getFilteredPackages(PackageFilter filter, int flags) {
    final List<PackageInfo> result = Lists.newArrayList();
    // Guard suppression covers the whole enumeration and is closed when the block exits, including
    // when an exception escapes.
    try (final GuardedPackageManager.SuppressionScope guardBypass =
        GuardedPackageManager.suppress()) {
      // The listing uses flags 0, and each package is then fetched again with the caller's flags.
      // A package removed between the two calls is skipped instead of failing the whole call.
      for (final PackageInfo pkg : packageManagerProvider.get().getInstalledPackages(0)) {
        final PackageInfo pkgInfo;
        try {
          pkgInfo = packageManagerProvider.get().getPackageInfo(pkg.packageName, flags);
        } catch (final NameNotFoundException ignored) {
          continue;
        }

        // A null filter matches no branch, so nothing is added and the result is empty.
        if (filter == PackageFilter.INCLUDE_ALL) {
          result.add(pkgInfo);
        } else if (filter == PackageFilter.EXCLUDE_PRELOADED_STUBS) {
          // Both stub-aware filters cost one extra package lookup per installed package.
          if (!isPreloadedStub(pkgInfo.packageName)) {
            result.add(pkgInfo);
          }
        } else if (filter == PackageFilter.EXCLUDE_FULL_VERSIONS) {
          if (isPreloadedStub(pkgInfo.packageName)) {
            result.add(pkgInfo);
          }
        }
      }
    }

    return result;
  }

  /** Gets package info, or absent if the package is not installed or excluded by the filter. */
  public Optional<PackageInfo> getFilteredPackageInfo(
      String packageName, PackageFilter filter, int flags) {
    final PackageInfo pkgInfo;
    try {
      // A package that is not installed gives absent, whatever the filter.
      pkgInfo = packageManagerProvider.get().getPackageInfo(packageName, flags);
    } catch (final NameNotFoundException ignored) {
      return Optional.absent();
    }

    if (filter == PackageFilter.INCLUDE_ALL) {
      return Optional.of(pkgInfo);
    } else if (filter == PackageFilter.EXCLUDE_PRELOADED_STUBS) {
      if (!isPreloadedStub(packageName)) {
        return Optional.of(pkgInfo);
      }
    } else if (filter == PackageFilter.EXCLUDE_FULL_VERSIONS) {
      if (isPreloadedStub(packageName)) {
        return Optional.of(pkgInfo);
      }
    }

    // Reached when the filter rejects the package or is null.
    return Optional.absent();
  }

  /** Returns true if package is a preloaded stub */
  public boolean isPreloadedStub(String packageName) {
    PackageInfo pkg;
    try {
      // Only a package with boolean metadata "preloaded-stub" set to true and a versionCode of
      // exactly 1 counts. A stub updated to any higher version code is no longer reported as a
      // stub.
      pkg = packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (final NameNotFoundException ignored) {
      return false;
    }

    // A package that is not installed, or has no application info or metadata, is never a stub.
    if (pkg.applicationInfo == null) {
      return false;
    }

    if (pkg.applicationInfo.metaData == null) {
      return false;
    }

    return pkg.applicationInfo.metaData.getBoolean("preloaded-stub", false)
        && pkg.versionCode == 1;
  }

  /** Returns {@code true} if this package is a system app. */
  public boolean isSystemApp(PackageInfo pkg) {
    return isSystemApp(pkg.applicationInfo);
  }

  /** Returns {@code true} if this app is a system app. */
  public boolean isSystemApp(ApplicationInfo ai) {
    return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }

  /** Returns {@code true} if this system app has been updated. */
  public boolean isUpdatedSystemApp(PackageInfo pkg) {
    return isUpdatedSystemApp(pkg.applicationInfo);
  }

  /** Returns {@code true} if this system app has been updated. */
  public boolean isUpdatedSystemApp(ApplicationInfo ai) {
    return (ai.flags & ai.FLAG_UPDATED_SYSTEM_APP) != 0;
  }

  public boolean isSystemOrUpdatedSystemApp(String packageName) {
    PackageInfo pkg;
    try {
      // Flags 0 suffice because only the application flags are read. A package that is not
      // installed gives false.
      pkg = packageManagerProvider.get().getPackageInfo(packageName, 0 /* flags */);
    } catch (NameNotFoundException ignored) {
      return false;
    }

    return isPreinstalled(pkg);
  }

  /** Returns {@code true} if this package is a system app or an updated system app. */
  public boolean isPreinstalled(PackageInfo pkg) {
    return isPreinstalled(pkg.applicationInfo);
  }

  /** Returns {@code true} if this app is a system app or an updated system app. */
  public boolean isPreinstalled(ApplicationInfo ai) {
    // Either flag alone is enough.
    return isSystemApp(ai) || isUpdatedSystemApp(ai);
  }

  /** Returns {@code true} if this package was preloaded under a priv-app folder. */
  public boolean isPrivileged(PackageInfo pkg) {
    String sourceDir = pkg.applicationInfo == null ? null : pkg.applicationInfo.sourceDir;
    return isPreinstalled(pkg) && sourceDir != null && sourceDir.contains("/priv-app/");
  }

  /** Gets package version code from the {@link PackageManager} class. */
  @SuppressLint({"WrongConstant", "CatchGeneralException"})
  public Integer getVersionCode(String packageName) {
    // Stays null when the package is missing, the lookup throws any exception, or no info comes
    // back. Callers must check for null before unboxing.
    Integer versionCode = null;
    try {
      final PackageInfo info = packageManagerProvider.get().getPackageInfo(packageName, 2097152);
      if (info != null) {
        versionCode = info.versionCode;
      }
    } catch (final Exception ignored) {
    }
    return versionCode;
  }

  /**
   * Retrieves a hash of the signature from the {@link PackageManager} class. Returns null if there
   * are 0 or more than 1 signatures.
   */
  public String getSignatureHash(String packageName) {
    final PackageInfo pkg;
    try {
      pkg = packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (final NameNotFoundException ignored) {
      return null;
    }

    // Null for no signatures and also for several, since one hash cannot stand for more than one
    // signature.
    if (pkg.signatures == null || pkg.signatures.length != 1) {
      return null;
    }

    return HashUtil.sha1Base64(pkg.signatures[0].toByteArray());
  }

  public String getInstallerPackageName2(String packageName) {
    // Returns "<not installed>" if the package manager rejects the package name.
    String installerPackageName = "<not installed>";
    try {
      // The package manager can also return null here, for example when no installer is recorded.
      // Callers may therefore see null as well as the placeholder.
      installerPackageName = packageManagerProvider.get().getInstallerPackageName(packageName);
    } catch (final IllegalArgumentException e) {
      // nop
    }

    return installerPackageName;
  }
}
