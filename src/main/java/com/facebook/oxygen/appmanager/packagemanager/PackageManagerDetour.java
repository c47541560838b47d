/*
 * Each public static method stands in for one PackageManager call. It receives the real
 * PackageManager as its first argument along with that call's own arguments, and either forwards
 * to it or makes the target look absent. Single-package lookups ask shouldHidePackage and report a
 * hidden package in the form each real call uses for a missing one: NameNotFoundException,
 * IllegalArgumentException, PERMISSION_DENIED or null. List and uid queries run the real call
 * first and drop only entries named exactly com.whatsapp; ResolveInfo lists go through
 * filterOutWaFromResolveInfoList and resolveInfoToPackageName. The enabled flag is queried on
 * every call rather than cached here.
 */
package com.facebook.oxygen.appmanager.packagemanager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.facebook.detour.annotation.Detour;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.packagemanager.config.WaHideConfig;
import com.facebook.oxygen.common.firstparty.packages.FirstPartyPackageFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detours for PackageManager calls that hide packages from callers while WhatsApp hiding is
 * enabled.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
@Detour
public class PackageManagerDetour {
  /**
   * Only this exact name is removed by the list and uid filters, while single-package lookups use
   * the broader first-party check instead.
   */
  private static final String WA_PACKAGE_NAME = "com.whatsapp";

  /**
   * A hidden package is reported as lacking the permission rather than raising an exception; every
   * other package is forwarded unchanged.
   */
  public static int checkPermission(
      PackageManager original, String permission, String packageName, int origRv) {
    if (shouldHidePackage(packageName)) {
      return PackageManager.PERMISSION_DENIED;
    }
    return original.checkPermission(permission, packageName);
  }

  /**
   * The real result is computed first and returned untouched when hiding is off or either uid has
   * no package list. If either uid's packages include com.whatsapp, the pair reads as an unknown
   * package: for example, uid1 owning com.whatsapp gives SIGNATURE_UNKNOWN_PACKAGE whatever the
   * real comparison returned.
   */
  public static int checkSignatures(PackageManager original, int uid1, int uid2, int origRv) {
    int rv = original.checkSignatures(uid1, uid2);
    if (!shouldHideWa()) {
      return rv;
    }

    String[] pkgArray1 = original.getPackagesForUid(uid1);
    String[] pkgArray2 = original.getPackagesForUid(uid2);

    if (pkgArray1 == null || pkgArray2 == null) {
      return rv;
    }

    List<String> pkgList1 = Arrays.asList(pkgArray1);
    List<String> pkgList2 = Arrays.asList(pkgArray2);

    if (pkgList1.contains(WA_PACKAGE_NAME) || pkgList2.contains(WA_PACKAGE_NAME)) {
      return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
    }

    return rv;
  }

  /**
   * The component's owning package decides hiding, and a hidden one throws the same
   * NameNotFoundException, carrying the package name, that a missing package would.
   */
  public static ActivityInfo getActivityInfo(
      PackageManager original, ComponentName componentName, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    String pkg = componentName.getPackageName();
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getActivityInfo(componentName, flags);
  }

  /**
   * This call signals an unknown package with IllegalArgumentException rather than
   * NameNotFoundException, so the hidden case uses that form too.
   */
  public static int getApplicationEnabledSetting(PackageManager original, String pkg, int origRv) {
    if (shouldHidePackage(pkg)) {
      throw new IllegalArgumentException("Unknown package: " + pkg);
    }
    return original.getApplicationEnabledSetting(pkg);
  }

  /**
   * Both getApplicationInfo overloads differ only in the flag type and hide in the same way.
   */
  public static ApplicationInfo getApplicationInfo(
      PackageManager original, String pkg, PackageManager.ApplicationInfoFlags flags, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getApplicationInfo(pkg, flags);
  }

  public static ApplicationInfo getApplicationInfo(
      PackageManager original, String pkg, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getApplicationInfo(pkg, flags);
  }

  /**
   * A null result passes through, and so does any result while hiding is off. Otherwise a new
   * ChangedPackages is built with the same sequence number, so callers' sequence tracking is
   * unaffected, and with com.whatsapp removed: for example, names [a, com.whatsapp, b] become [a,
   * b].
   */
  public static ChangedPackages getChangedPackages(
      PackageManager original, int sequenceNumber, int origRv) {
    ChangedPackages changedPackages = original.getChangedPackages(sequenceNumber);
    if (changedPackages == null || !shouldHideWa()) {
      return changedPackages;
    }

    List<String> pkgNames = changedPackages.getPackageNames();
    List<String> newPkgNames = new ArrayList<>(pkgNames.size());

    for (String pkgName : pkgNames) {
      if (!pkgName.equals(WA_PACKAGE_NAME)) {
        newPkgNames.add(pkgName);
      }
    }

    return new ChangedPackages(changedPackages.getSequenceNumber(), newPkgNames);
  }

  /**
   * Hiding is decided by the component's package, and a hidden component is reported with
   * IllegalArgumentException, as this call does for unknown components.
   */
  public static int getComponentEnabledSetting(
      PackageManager original, ComponentName componentName, int origRv) {
    String pkg = componentName.getPackageName();
    if (shouldHidePackage(pkg)) {
      throw new IllegalArgumentException("Unknown component: " + componentName);
    }
    return original.getComponentEnabledSetting(componentName);
  }

  /**
   * Two sources can name a package here, the pkg argument and appInfo, and either one being hidden
   * returns null, the value this call gives when no drawable is found.
   */
  public static Drawable getDrawable(
      PackageManager original,
      String pkg,
      int resId,
      ApplicationInfo appInfo,
      int origRv) {
    if (shouldHidePackage(pkg)) {
      return null;
    }
    if (appInfo != null && appInfo.packageName != null && shouldHidePackage(appInfo.packageName)) {
      return null;
    }
    return original.getDrawable(pkg, resId, appInfo);
  }

  public static InstallSourceInfo getInstallSourceInfo(
      PackageManager original, String packageName, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(packageName)) {
      throw new PackageManager.NameNotFoundException(packageName);
    }
    return original.getInstallSourceInfo(packageName);
  }

  /**
   * Unlike the single-package lookups, this removes only com.whatsapp, not every first-party
   * package, and keeps the remaining entries in their original order.
   */
  public static List<PackageInfo> getInstalledPackages(PackageManager original, int flags, int origRv) {
    List<PackageInfo> installedPackages = original.getInstalledPackages(flags);
    if (!shouldHideWa()) {
      return installedPackages;
    }
    List<PackageInfo> result = new ArrayList<>(installedPackages.size());
    for (PackageInfo packageInfo : installedPackages) {
      if (!packageInfo.packageName.equals(WA_PACKAGE_NAME)) {
        result.add(packageInfo);
      }
    }
    return result;
  }

  public static String getInstallerPackageName(PackageManager original, String pkg, int origRv) {
    if (shouldHidePackage(pkg)) {
      throw new IllegalArgumentException("Unknown package: " + pkg);
    }
    return original.getInstallerPackageName(pkg);
  }

  /**
   * When hiding is on, a uid whose packages include com.whatsapp gets null, the same answer as an
   * unknown uid. Other uids, and every uid while hiding is off, are forwarded.
   */
  public static String getNameForUid(PackageManager original, int uid, int origRv) {
    if (!shouldHideWa()) {
      return original.getNameForUid(uid);
    } else {
      String[] pkgArray = original.getPackagesForUid(uid);
      if (pkgArray != null && Arrays.asList(pkgArray).contains(WA_PACKAGE_NAME)) {
        return null;
      } else {
        return original.getNameForUid(uid);
      }
    }
  }

  public static PackageInfo getPackageInfo(PackageManager original, String pkg, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getPackageInfo(pkg, flags);
  }

  public static PackageInfo getPackageInfo(
      PackageManager original,
      String pkg,
      PackageManager.PackageInfoFlags flags,
      int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getPackageInfo(pkg, flags);
  }

  public static int getPackageUid(PackageManager original, String pkg, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getPackageUid(pkg, flags);
  }

  /**
   * A null from the real call is returned as is. Otherwise com.whatsapp is removed, so a uid
   * holding only that package yields an empty array rather than null.
   */
  public static String[] getPackagesForUid(PackageManager original, int uid, int origRv) {
    String[] packagesForUid = original.getPackagesForUid(uid);

    if (packagesForUid == null || !shouldHideWa()) {
      return packagesForUid;
    }

    List<String> packageNames = new ArrayList<>();
    for (String pkg : packagesForUid) {
      if (!pkg.equals(WA_PACKAGE_NAME)) {
        packageNames.add(pkg);
      }
    }
    return packageNames.toArray(new String[0]);
  }

  /**
   * The real lookup must run first because the owning package is only known from its result. A
   * hidden owner then throws NameNotFoundException with the group name, matching a missing group,
   * and exceptions from the real call propagate unchanged.
   */
  public static PermissionGroupInfo getPermissionGroupInfo(
      PackageManager original, String groupName, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    PermissionGroupInfo rv = original.getPermissionGroupInfo(groupName, flags);
    if (shouldHidePackage(rv.packageName)) {
      throw new PackageManager.NameNotFoundException(groupName);
    }
    return rv;
  }

  public static PermissionInfo getPermissionInfo(
      PackageManager original, String name, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    // As with permission groups, the owning package comes from the real result, and the exception
    // carries the permission name, not the package.
    PermissionInfo rv = original.getPermissionInfo(name, flags);
    if (shouldHidePackage(rv.packageName)) {
      throw new PackageManager.NameNotFoundException(name);
    }
    return rv;
  }

  public static ProviderInfo getProviderInfo(
      PackageManager original, ComponentName componentName, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    String pkg = componentName.getPackageName();
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getProviderInfo(componentName, flags);
  }

  public static Resources getResourcesForApplication(
      PackageManager original, String appPackageName, int origRv)
      throws PackageManager.NameNotFoundException {
    if (shouldHidePackage(appPackageName)) {
      throw new PackageManager.NameNotFoundException(appPackageName);
    }
    return original.getResourcesForApplication(appPackageName);
  }

  public static ServiceInfo getServiceInfo(
      PackageManager original, ComponentName componentName, int flags, int origRv)
      throws PackageManager.NameNotFoundException {
    String pkg = componentName.getPackageName();
    if (shouldHidePackage(pkg)) {
      throw new PackageManager.NameNotFoundException(pkg);
    }
    return original.getServiceInfo(componentName, flags);
  }

  /**
   * All query methods delegate to the shared filter, which handles both a null list and the
   * hiding-off state.
   */
  public static List<ResolveInfo> queryBroadcastReceivers(
      PackageManager original, Intent intent, int flags, int origRv) {
    return filterOutWaFromResolveInfoList(original.queryBroadcastReceivers(intent, flags));
  }

  public static List<ResolveInfo> queryIntentActivities(
      PackageManager original,
      Intent intent,
      PackageManager.ResolveInfoFlags flags,
      int origRv) {
    return filterOutWaFromResolveInfoList(original.queryIntentActivities(intent, flags));
  }

  public static List<ResolveInfo> queryIntentActivities(
      PackageManager original, Intent intent, int flags, int origRv) {
    return filterOutWaFromResolveInfoList(original.queryIntentActivities(intent, flags));
  }

  public static List<ResolveInfo> queryIntentActivityOptions(
      PackageManager original,
      ComponentName caller,
      Intent[] specifics,
      Intent intent,
      int flags,
      int origRv) {
    return filterOutWaFromResolveInfoList(
        original.queryIntentActivityOptions(caller, specifics, intent, flags));
  }

  public static List<ResolveInfo> queryIntentContentProviders(
      PackageManager original, Intent intent, int flags, int origRv) {
    return filterOutWaFromResolveInfoList(original.queryIntentContentProviders(intent, flags));
  }

  public static ResolveInfo resolveActivity(
      PackageManager original, Intent intent, int flags, int origRv) {
    ResolveInfo rv = original.resolveActivity(intent, flags);
    if (rv == null) {
      return null;
    } else {
      // The package comes from whichever component info the ResolveInfo carries; when none is set
      // it is null and the result is kept.
      String pkg = resolveInfoToPackageName(rv);
      if (pkg != null && shouldHidePackage(pkg)) {
        return null;
      }

      return rv;
    }
  }

  public static ProviderInfo resolveContentProvider(
      PackageManager original, String name, int flags, int origRv) {
    // A provider is hidden by its packageName; a null name leaves the result visible.
    ProviderInfo rv = original.resolveContentProvider(name, flags);
    if (rv == null) {
      return null;
    } else if (rv.packageName != null && shouldHidePackage(rv.packageName)) {
      return null;
    }
    return rv;
  }

  /**
   * Returns the same list object when it is null or hiding is off. Otherwise it returns a new list
   * in the original order without com.whatsapp entries; entries with no resolvable package are
   * kept, since calling equals on the constant accepts null.
   */
  private static List<ResolveInfo> filterOutWaFromResolveInfoList(List<ResolveInfo> original) {
    if (original == null || !shouldHideWa()) {
      return original;
    }

    List<ResolveInfo> result = new ArrayList<>(original.size());

    for (ResolveInfo resolveResult : original) {
      if (!WA_PACKAGE_NAME.equals(resolveInfoToPackageName(resolveResult))) {
        result.add(resolveResult);
      }
    }

    return result;
  }

  /**
   * Checks activityInfo, then serviceInfo, then providerInfo and takes the package of the first
   * one that is non-null, or null when none is set.
   */
  private static String resolveInfoToPackageName(ResolveInfo resolveInfo) {
    return resolveInfo.activityInfo != null
        ? resolveInfo.activityInfo.packageName
        : resolveInfo.serviceInfo != null
            ? resolveInfo.serviceInfo.packageName
            : resolveInfo.providerInfo != null ? resolveInfo.providerInfo.packageName : null;
  }

  // Only first-party packages are hidden, and only while WhatsApp hiding is enabled.
  private static boolean shouldHidePackage(String packageName) {
    if (!FirstPartyPackageFilter.isFirstParty(packageName)) {
      return false;
    }
    return shouldHideWa();
  }

  /**
   * Single point where the flag is read; every filter and shouldHidePackage go through it.
   */
  private static boolean shouldHideWa() {
    return WaHideConfig.isEnabled();
  }
}
