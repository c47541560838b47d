package com.facebook.oxygen.common.packageguard;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.util.List;

/** Package Manager proxy that notifies a listener about the packages accessed through it. */
@SuppressLint("NewApi")
public class GuardedPackageManager extends PackageManager {
  /** Per-thread suppression depth; notifications are skipped while it is above zero. */
  private static final ThreadLocal<Integer> suppressDepth = new CounterThreadLocal();

  /**
   * Opens a scope that silences notifications on the current thread until it is closed. Scopes
   * nest: two open scopes raise the depth to 2, and notifications resume only after both are
   * closed. Use try-with-resources so each scope is closed exactly once.
   */
  public static SuppressionScope suppress() {
    return new SuppressionScope();
  }

  /**
   * The stored Integer is unboxed for the comparison, so this relies on CounterThreadLocal giving
   * every thread a starting value of 0.
   */
  private static boolean isSuppressed() {
    return suppressDepth.get() != 0;
  }

  /**
   * Every call is forwarded here. This class only adds notifications and passes arguments and
   * results through unchanged.
   */
  private final PackageManager delegate;
  private final PackageAccessListener listener;

  /**
   * Package-private, so instances are created from within this package, as PackageManagerProvider
   * does.
   */
  GuardedPackageManager(PackageManager delegate, PackageAccessListener listener) {
    this.delegate = delegate;
    this.listener = listener;
  }

  /**
   * The listener runs synchronously on the calling thread, before the delegate call. If the
   * listener throws, the delegate is never reached. A null name is passed to the listener as is.
   */
  private void notifyPackageAccess(String packageName) {
    if (isSuppressed()) {
      return;
    }

    listener.onPackageAccess(packageName);
  }

  @Override
  public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
    // The access is reported before delegating, so it is reported even when the package is missing
    // and the delegate throws NameNotFoundException.
    notifyPackageAccess(packageName);
    return delegate.getPackageInfo(packageName, flags);
  }

  @Override
  public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags)
      throws NameNotFoundException {
    // Only the package name is reported, whatever version the VersionedPackage names.
    notifyPackageAccess(versionedPackage.getPackageName());
    return delegate.getPackageInfo(versionedPackage, flags);
  }

  @Override
  public String[] currentToCanonicalPackageNames(String[] names) {
    // Each name is reported separately, in array order, before the batch call. An empty array
    // reports nothing. A null array throws here, before the delegate is called.
    for (int i = 0; i < names.length; ++i) {
      notifyPackageAccess(names[i]);
    }
    return delegate.currentToCanonicalPackageNames(names);
  }

  @Override
  public String[] canonicalToCurrentPackageNames(String[] names) {
    for (int i = 0; i < names.length; ++i) {
      notifyPackageAccess(names[i]);
    }
    return delegate.canonicalToCurrentPackageNames(names);
  }

  @Override
  public Intent getLaunchIntentForPackage(String packageName) {
    notifyPackageAccess(packageName);
    return delegate.getLaunchIntentForPackage(packageName);
  }

  @Override
  public Intent getLeanbackLaunchIntentForPackage(String packageName) {
    notifyPackageAccess(packageName);
    return delegate.getLeanbackLaunchIntentForPackage(packageName);
  }

  @Override
  public int[] getPackageGids(String packageName) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getPackageGids(packageName);
  }

  @Override
  public int[] getPackageGids(String packageName, int flags) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getPackageGids(packageName, flags);
  }

  @Override
  public int getPackageUid(String packageName, int flags) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getPackageUid(packageName, flags);
  }

  /**
   * Calls keyed by permission name, ComponentName, Intent or uid are forwarded without
   * notification.
   */
  @Override
  public PermissionInfo getPermissionInfo(String permissionName, int flags)
      throws NameNotFoundException {
    return delegate.getPermissionInfo(permissionName, flags);
  }

  @Override
  public List<PermissionInfo> queryPermissionsByGroup(String group, int flags)
      throws NameNotFoundException {
    return delegate.queryPermissionsByGroup(group, flags);
  }

  @Override
  public PermissionGroupInfo getPermissionGroupInfo(String permissionGroupName, int flags)
      throws NameNotFoundException {
    return delegate.getPermissionGroupInfo(permissionGroupName, flags);
  }

  @Override
  public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
    return delegate.getAllPermissionGroups(flags);
  }

  @Override
  public ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getApplicationInfo(packageName, flags);
  }

  @Override
  public ActivityInfo getActivityInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    return delegate.getActivityInfo(component, flags);
  }

  @Override
  public ActivityInfo getReceiverInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    return delegate.getReceiverInfo(component, flags);
  }

  @Override
  public ServiceInfo getServiceInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    return delegate.getServiceInfo(component, flags);
  }

  @Override
  public ProviderInfo getProviderInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    return delegate.getProviderInfo(component, flags);
  }

  /**
   * Packages that appear only in the returned list are not reported.
   */
  @Override
  public List<PackageInfo> getInstalledPackages(int flags) {
    return delegate.getInstalledPackages(flags);
  }

  @Override
  public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
    return delegate.getPackagesHoldingPermissions(permissions, flags);
  }

  @Override
  public int checkPermission(String permName, String pkgName) {
    // Only the package is reported, not the permission name.
    notifyPackageAccess(pkgName);
    return delegate.checkPermission(permName, pkgName);
  }

  @Override
  public boolean isPermissionRevokedByPolicy(String permission, String packageName) {
    notifyPackageAccess(packageName);
    return delegate.isPermissionRevokedByPolicy(permission, packageName);
  }

  @Override
  public boolean addPermission(PermissionInfo info) {
    return delegate.addPermission(info);
  }

  @Override
  public boolean addPermissionAsync(PermissionInfo info) {
    return delegate.addPermissionAsync(info);
  }

  @Override
  public void removePermission(String name) {
    delegate.removePermission(name);
  }

  @Override
  public int checkSignatures(String pkg1, String pkg2) {
    // Both packages are reported, pkg1 first, and each goes through the suppression check on its
    // own.
    notifyPackageAccess(pkg1);
    notifyPackageAccess(pkg2);
    return delegate.checkSignatures(pkg1, pkg2);
  }

  @Override
  public int checkSignatures(int uid1, int uid2) {
    // This overload takes uids, not package names, so nothing is reported.
    return delegate.checkSignatures(uid1, uid2);
  }

  @Override
  public String[] getPackagesForUid(int uid) {
    return delegate.getPackagesForUid(uid);
  }

  @Override
  public String getNameForUid(int uid) {
    return delegate.getNameForUid(uid);
  }

  @Override
  public List<ApplicationInfo> getInstalledApplications(int flags) {
    return delegate.getInstalledApplications(flags);
  }

  @Override
  public boolean isInstantApp() {
    return delegate.isInstantApp();
  }

  @Override
  public boolean isInstantApp(String packageName) {
    // The no-argument overload above reports nothing. This one reports the named package.
    notifyPackageAccess(packageName);
    return delegate.isInstantApp(packageName);
  }

  @Override
  public int getInstantAppCookieMaxBytes() {
    return delegate.getInstantAppCookieMaxBytes();
  }

  @Override
  public byte[] getInstantAppCookie() {
    return delegate.getInstantAppCookie();
  }

  @Override
  public void clearInstantAppCookie() {
    delegate.clearInstantAppCookie();
  }

  @Override
  public void updateInstantAppCookie(byte[] cookie) {
    delegate.updateInstantAppCookie(cookie);
  }

  @Override
  public String[] getSystemSharedLibraryNames() {
    return delegate.getSystemSharedLibraryNames();
  }

  @Override
  public List<SharedLibraryInfo> getSharedLibraries(int flags) {
    return delegate.getSharedLibraries(flags);
  }

  @Override
  public ChangedPackages getChangedPackages(int sequenceNumber) {
    return delegate.getChangedPackages(sequenceNumber);
  }

  @Override
  public FeatureInfo[] getSystemAvailableFeatures() {
    return delegate.getSystemAvailableFeatures();
  }

  @Override
  public boolean hasSystemFeature(String name) {
    return delegate.hasSystemFeature(name);
  }

  @Override
  public boolean hasSystemFeature(String name, int version) {
    return delegate.hasSystemFeature(name, version);
  }

  @Override
  public ResolveInfo resolveActivity(Intent intent, int flags) {
    return delegate.resolveActivity(intent, flags);
  }

  @Override
  public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
    return delegate.queryIntentActivities(intent, flags);
  }

  @Override
  public List<ResolveInfo> queryIntentActivityOptions(
      ComponentName caller, Intent[] specifics, Intent intent, int flags) {
    return delegate.queryIntentActivityOptions(caller, specifics, intent, flags);
  }

  @Override
  public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
    return delegate.queryBroadcastReceivers(intent, flags);
  }

  @Override
  public ResolveInfo resolveService(Intent intent, int flags) {
    return delegate.resolveService(intent, flags);
  }

  @Override
  public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
    return delegate.queryIntentServices(intent, flags);
  }

  @Override
  public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
    return delegate.queryIntentContentProviders(intent, flags);
  }

  @Override
  public ProviderInfo resolveContentProvider(String name, int flags) {
    return delegate.resolveContentProvider(name, flags);
  }

  @Override
  public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
    return delegate.queryContentProviders(processName, uid, flags);
  }

  @Override
  public InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags)
      throws NameNotFoundException {
    return delegate.getInstrumentationInfo(className, flags);
  }

  @Override
  public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
    // The target package is reported before the query, even if no instrumentation is found for it.
    notifyPackageAccess(targetPackage);
    return delegate.queryInstrumentation(targetPackage, flags);
  }

  @Override
  public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
    // Only packageName is reported. appInfo is passed through untouched.
    notifyPackageAccess(packageName);
    return delegate.getDrawable(packageName, resid, appInfo);
  }

  @Override
  public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
    return delegate.getActivityIcon(activityName);
  }

  @Override
  public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
    return delegate.getActivityIcon(intent);
  }

  @Override
  public Drawable getActivityBanner(ComponentName activityName) throws NameNotFoundException {
    return delegate.getActivityBanner(activityName);
  }

  @Override
  public Drawable getActivityBanner(Intent intent) throws NameNotFoundException {
    return delegate.getActivityBanner(intent);
  }

  @Override
  public Drawable getDefaultActivityIcon() {
    return delegate.getDefaultActivityIcon();
  }

  @Override
  public Drawable getApplicationIcon(ApplicationInfo info) {
    return delegate.getApplicationIcon(info);
  }

  @Override
  public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getApplicationIcon(packageName);
  }

  @Override
  public Drawable getApplicationBanner(ApplicationInfo info) {
    return delegate.getApplicationBanner(info);
  }

  @Override
  public Drawable getApplicationBanner(String packageName) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getApplicationBanner(packageName);
  }

  @Override
  public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
    return delegate.getActivityLogo(activityName);
  }

  @Override
  public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
    return delegate.getActivityLogo(intent);
  }

  @Override
  public Drawable getApplicationLogo(ApplicationInfo info) {
    return delegate.getApplicationLogo(info);
  }

  @Override
  public Drawable getApplicationLogo(String packageName) throws NameNotFoundException {
    notifyPackageAccess(packageName);
    return delegate.getApplicationLogo(packageName);
  }

  @Override
  public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
    return delegate.getUserBadgedIcon(drawable, user);
  }

  @Override
  public Drawable getUserBadgedDrawableForDensity(
      Drawable drawable, UserHandle user, Rect badgeLocation, int badgeDensity) {
    return delegate.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity);
  }

  @Override
  public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
    return delegate.getUserBadgedLabel(label, user);
  }

  @Override
  public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
    // Forwarded without notification.
    return delegate.getText(packageName, resid, appInfo);
  }

  @Override
  public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
    return delegate.getXml(packageName, resid, appInfo);
  }

  @Override
  public CharSequence getApplicationLabel(ApplicationInfo info) {
    return delegate.getApplicationLabel(info);
  }

  @Override
  public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
    return delegate.getResourcesForActivity(activityName);
  }

  @Override
  public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
    return delegate.getResourcesForApplication(app);
  }

  @Override
  public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
    notifyPackageAccess(appPackageName);
    return delegate.getResourcesForApplication(appPackageName);
  }

  @Override
  public void verifyPendingInstall(int id, int verificationCode) {
    delegate.verifyPendingInstall(id, verificationCode);
  }

  @Override
  public void extendVerificationTimeout(
      int id, int verificationCodeAtTimeout, long millisecondsToDelay) {
    delegate.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay);
  }

  @Override
  public void setInstallerPackageName(String targetPackage, String installerPackageName) {
    // Both names are reported, target first, before the change is applied. A null installer name
    // reaches the listener unchanged.
    notifyPackageAccess(targetPackage);
    notifyPackageAccess(installerPackageName);
    delegate.setInstallerPackageName(targetPackage, installerPackageName);
  }

  @Override
  public String getInstallerPackageName(String packageName) {
    notifyPackageAccess(packageName);
    return delegate.getInstallerPackageName(packageName);
  }

  @Override
  public void addPackageToPreferred(String packageName) {
    notifyPackageAccess(packageName);
    delegate.addPackageToPreferred(packageName);
  }

  @Override
  public void removePackageFromPreferred(String packageName) {
    notifyPackageAccess(packageName);
    delegate.removePackageFromPreferred(packageName);
  }

  @Override
  public List<PackageInfo> getPreferredPackages(int flags) {
    return delegate.getPreferredPackages(flags);
  }

  @Override
  public void addPreferredActivity(
      IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
    delegate.addPreferredActivity(filter, match, set, activity);
  }

  @Override
  public void clearPackagePreferredActivities(String packageName) {
    notifyPackageAccess(packageName);
    delegate.clearPackagePreferredActivities(packageName);
  }

  @Override
  public int getPreferredActivities(
      List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName) {
    // The package is reported before the delegate fills outFilters and outActivities.
    notifyPackageAccess(packageName);
    return delegate.getPreferredActivities(outFilters, outActivities, packageName);
  }

  @Override
  public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
    delegate.setComponentEnabledSetting(componentName, newState, flags);
  }

  @Override
  public int getComponentEnabledSetting(ComponentName componentName) {
    return delegate.getComponentEnabledSetting(componentName);
  }

  @Override
  public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
    // Write calls are reported the same way as reads, so the listener sees only the package name
    // and cannot tell the two apart.
    notifyPackageAccess(packageName);
    delegate.setApplicationEnabledSetting(packageName, newState, flags);
  }

  @Override
  public int getApplicationEnabledSetting(String packageName) {
    notifyPackageAccess(packageName);
    return delegate.getApplicationEnabledSetting(packageName);
  }

  @Override
  public boolean isSafeMode() {
    return delegate.isSafeMode();
  }

  @Override
  public void setApplicationCategoryHint(String packageName, int categoryHint) {
    notifyPackageAccess(packageName);
    delegate.setApplicationCategoryHint(packageName, categoryHint);
  }

  @Override
  public PackageInstaller getPackageInstaller() {
    return delegate.getPackageInstaller();
  }

  @Override
  public boolean canRequestPackageInstalls() {
    return delegate.canRequestPackageInstalls();
  }

  /**
   * Raises the current thread's suppression depth by one on construction and lowers it by one on
   * close. Create and close a scope on the same thread, because the counter is per-thread and a
   * close on another thread changes that thread's depth instead.
   */
  public static final class SuppressionScope implements AutoCloseable {
    public SuppressionScope() {
      // This read-modify-write touches only the calling thread's value, so no synchronization is
      // needed.
      suppressDepth.set(suppressDepth.get() + 1);
    }

    @Override
    public void close() {
      Integer depth = suppressDepth.get();
      if (depth == null) {
        return; // no depth recorded, nothing to undo
      }
      // Restores the depth to the value it had before the matching constructor ran.
      suppressDepth.set(depth - 1);
    }
  }

  /**
   * Called once per reported name, on whichever thread used the manager, and possibly with null.
   * Calls this listener makes on a guarded manager are reported again unless they are made inside
   * suppress().
   */
  public interface PackageAccessListener {
    void onPackageAccess(String packageName);
  }
}
