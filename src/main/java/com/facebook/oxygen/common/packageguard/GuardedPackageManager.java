/*
 * Wraps a PackageManager and forwards every call to it, reporting some package names to a listener
 * on the way. Overrides such as getPackageInfo and getApplicationInfo pass their String package
 * name to notifyPackageAccess and then delegate. Others delegate without reporting, including
 * those that take only a ComponentName, ApplicationInfo, Intent or uid, and all of the
 * hidden-method overrides. A per-thread depth counter silences reports: each SuppressionScope
 * raises it by one when built and lowers it by one on close, and notifyPackageAccess drops names
 * while it is non-zero. Reporting methods always report first and delegate second, so the listener
 * runs on the caller's thread even when the delegate then throws.
 */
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
   * Starts a suppression scope for the current thread. The returned object has already raised the
   * depth, so callers should close it, typically with try-with-resources. Scopes nest: calling
   * suppress twice gives depth 2, and closing the inner one leaves 1, so reports stay off. Closing
   * the outer one returns the depth to 0 and reports resume. Other threads are unaffected because
   * the depth is thread-local.
   */
  public static SuppressionScope suppress() {
    return new SuppressionScope();
  }

  private static boolean isSuppressed() {
    // Any non-zero depth counts as suppressed. A thread that never opened a scope reads the
    // CounterThreadLocal initial value 0, so it reports normally.
    return suppressDepth.get() != 0;
  }

  /**
   * Real package manager that every override forwards to with the same arguments; its return
   * values and exceptions reach the caller unchanged.
   */
  private final PackageManager delegate;
  /**
   * Receives one callback per reported name, on the calling thread, before the delegate runs; if
   * it throws, the delegate call for that method does not happen.
   */
  private final PackageAccessListener listener;

  /**
   * Package-private, so instances are built inside this package; PackageManagerProvider only
   * builds one when both the delegate and the listener are non-null, and this constructor itself
   * checks neither.
   */
  GuardedPackageManager(PackageManager delegate, PackageAccessListener listener) {
    this.delegate = delegate;
    this.listener = listener;
  }

  private void notifyPackageAccess(String packageName) {
    // The check reads only the current thread's depth, so a scope opened on another thread does
    // not silence this one. Names pass through unfiltered: duplicates are reported each time, and
    // a null name reaches the listener as null.
    if (isSuppressed()) {
      return;
    }

    listener.onPackageAccess(packageName);
  }

  @Override
  public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
    // Reporting precedes the lookup, so the listener hears about a name even when the delegate
    // then throws NameNotFoundException for it.
    notifyPackageAccess(packageName);
    return delegate.getPackageInfo(packageName, flags);
  }

  @Override
  public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags)
      throws NameNotFoundException {
    // Only the package name is reported; the version carried by the VersionedPackage is not passed
    // to the listener.
    notifyPackageAccess(versionedPackage.getPackageName());
    return delegate.getPackageInfo(versionedPackage, flags);
  }

  @Override
  public String[] currentToCanonicalPackageNames(String[] names) {
    // Each input name is reported in array order before the delegate converts the array; for {"a",
    // "b"} the listener sees "a" then "b". An empty array produces no reports, and a null array
    // fails on names.length before the delegate is called.
    for (int i = 0; i < names.length; ++i) {
      notifyPackageAccess(names[i]);
    }
    // The same array goes to the delegate only after every name in it has been reported.
    return delegate.currentToCanonicalPackageNames(names);
  }

  @Override
  public String[] canonicalToCurrentPackageNames(String[] names) {
    // Same reporting loop as currentToCanonicalPackageNames; the listener gets the input names,
    // not the converted names the delegate returns.
    for (int i = 0; i < names.length; ++i) {
      notifyPackageAccess(names[i]);
    }
    return delegate.canonicalToCurrentPackageNames(names);
  }

  @Override
  public Intent getLaunchIntentForPackage(String packageName) {
    // The package is reported before the delegate looks up its launch intent, whether or not the
    // package turns out to have one.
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
    // Both getPackageGids overloads and getPackageUid report the name only; flags are forwarded
    // but never passed to the listener.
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

  @Override
  public PermissionInfo getPermissionInfo(String permissionName, int flags)
      throws NameNotFoundException {
    // Permission and permission-group lookups carry no package name, so they forward without a
    // report.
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
    // The String-keyed lookup is reported; ApplicationInfo-based overloads further down, such as
    // getApplicationIcon(ApplicationInfo), are not.
    notifyPackageAccess(packageName);
    return delegate.getApplicationInfo(packageName, flags);
  }

  @Override
  public ActivityInfo getActivityInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    // Component lookups forward without a report even though the ComponentName holds a package
    // name; the receiver, service and provider lookups that follow behave the same way.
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

  @Override
  public List<PackageInfo> getInstalledPackages(int flags) {
    // Bulk listings forward unreported, and the packages in the returned list are not reported
    // either.
    return delegate.getInstalledPackages(flags);
  }

  @Override
  public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
    return delegate.getPackagesHoldingPermissions(permissions, flags);
  }

  @Override
  public int checkPermission(String permName, String pkgName) {
    // Only the package argument is reported; the permission name is forwarded but never passed to
    // the listener.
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
    // Permission-tree edits carry no package name and forward unreported.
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
    // Both packages are reported, pkg1 first; comparing a package with itself, as in
    // checkSignatures("a", "a"), produces two reports of "a".
    notifyPackageAccess(pkg1);
    notifyPackageAccess(pkg2);
    return delegate.checkSignatures(pkg1, pkg2);
  }

  @Override
  public int checkSignatures(int uid1, int uid2) {
    // The uid overload has no names to report, so it forwards directly, as do getPackagesForUid
    // and getNameForUid below, whose returned names are not reported.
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
    // The no-argument form reports nothing; only the String overload below reports.
    return delegate.isInstantApp();
  }

  @Override
  public boolean isInstantApp(String packageName) {
    notifyPackageAccess(packageName);
    return delegate.isInstantApp(packageName);
  }

  @Override
  public int getInstantAppCookieMaxBytes() {
    // Instant-app cookie calls take no package name and forward unreported.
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
    // System library and feature queries name no package and forward directly.
    return delegate.getSystemSharedLibraryNames();
  }

  @Override
  public List<SharedLibraryInfo> getSharedLibraries(int flags) {
    return delegate.getSharedLibraries(flags);
  }

  @Override
  public ChangedPackages getChangedPackages(int sequenceNumber) {
    // The packages listed in the returned ChangedPackages are not reported.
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
    // Intent resolution forwards unreported, even when the Intent names a package or component;
    // the query and resolve methods through queryContentProviders follow the same rule.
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
    // The name argument goes to the delegate without a report.
    return delegate.resolveContentProvider(name, flags);
  }

  @Override
  public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
    // Neither the process name nor the uid is reported.
    return delegate.queryContentProviders(processName, uid, flags);
  }

  @Override
  public InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags)
      throws NameNotFoundException {
    return delegate.getInstrumentationInfo(className, flags);
  }

  @Override
  public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
    // The target package is reported; the InstrumentationInfo results the delegate returns are
    // not.
    notifyPackageAccess(targetPackage);
    return delegate.queryInstrumentation(targetPackage, flags);
  }

  @Override
  public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
    // Reports packageName only; appInfo is forwarded without inspection, so a package given only
    // through appInfo goes unreported.
    notifyPackageAccess(packageName);
    return delegate.getDrawable(packageName, resid, appInfo);
  }

  @Override
  public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
    // Activity-level icons, banners and logos are keyed by ComponentName or Intent and forward
    // unreported.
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
    // Of each application icon, banner and logo pair, only the String overload reports; the
    // ApplicationInfo overload forwards directly.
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
    // Badging works on a drawable or label plus a user, with no package name, so these forward
    // unreported.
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
    // getText and getXml forward packageName to the delegate without calling notifyPackageAccess.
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
    // Resources looked up by ComponentName or ApplicationInfo forward unreported; the String
    // overload below reports.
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
    // Install verification calls take numeric ids only and forward directly.
    delegate.verifyPendingInstall(id, verificationCode);
  }

  @Override
  public void extendVerificationTimeout(
      int id, int verificationCodeAtTimeout, long millisecondsToDelay) {
    delegate.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay);
  }

  @Override
  public void setInstallerPackageName(String targetPackage, String installerPackageName) {
    // Both names are reported, target first, and only then does the delegate apply the change; if
    // the delegate throws, both reports have already been delivered.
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
    // Preferred-package changes report the package before the delegate applies them.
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
    // Lists preferred packages without reporting the returned entries.
    return delegate.getPreferredPackages(flags);
  }

  @Override
  public void addPreferredActivity(
      IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
    // Preferred activities here are identified by filter and components, which are not reported;
    // clearing them by package below does report.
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
    // The package name is reported; the delegate fills outFilters and outActivities, and its count
    // is returned unchanged.
    notifyPackageAccess(packageName);
    return delegate.getPreferredActivities(outFilters, outActivities, packageName);
  }

  @Override
  public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
    // Component enabled state forwards unreported; the application-level setter and getter below
    // both report the package.
    delegate.setComponentEnabledSetting(componentName, newState, flags);
  }

  @Override
  public int getComponentEnabledSetting(ComponentName componentName) {
    return delegate.getComponentEnabledSetting(componentName);
  }

  @Override
  public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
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
    // Installer access and the install-permission check name no package and forward directly.
    return delegate.getPackageInstaller();
  }

  @Override
  public boolean canRequestPackageInstalls() {
    return delegate.canRequestPackageInstalls();
  }

  /**
   * Scope object holding one level of suppression. Its constructor is public, so new
   * SuppressionScope() has the same effect as suppress(). close lowers the depth of whichever
   * thread calls it, so it should run on the thread that created the scope.
   */
  public static final class SuppressionScope implements AutoCloseable {
    public SuppressionScope() {
      // Reads and writes only the current thread's own value, which no other thread sees, so no
      // locking is needed.
      suppressDepth.set(suppressDepth.get() + 1);
    }

    @Override
    public void close() {
      Integer depth = suppressDepth.get();
      if (depth == null) {
        return; // no depth recorded, nothing to undo
      }
      // Each close undoes one constructor increment. try-with-resources calls close even when its
      // body throws, so the depth returns to its earlier value, and reports resume once the
      // outermost scope ends.
      suppressDepth.set(depth - 1);
    }
  }

  /**
   * Callback for reported names. Implementations run synchronously inside the PackageManager call
   * and receive the name exactly as the caller passed it, which may be null.
   */
  public interface PackageAccessListener {
    void onPackageAccess(String packageName);
  }

  // The framework's hidden methods, forwarded like the rest.

  @Override
  public String getDefaultBrowserPackageNameAsUser(int a0) {
    // Every override in this block forwards straight to the delegate and reports nothing,
    // including ones that take a package name such as getApplicationInfoAsUser and
    // getPackageInfoAsUser, so suppression has no effect on them.
    return delegate.getDefaultBrowserPackageNameAsUser(a0);
  }
  @Override
  public String getInstantAppAndroidId(String a0, android.os.UserHandle a1) {
    return delegate.getInstantAppAndroidId(a0, a1);
  }
  @Override
  public String getServicesSystemSharedLibraryPackageName() {
    return delegate.getServicesSystemSharedLibraryPackageName();
  }
  @Override
  public String getSharedSystemSharedLibraryPackageName() {
    return delegate.getSharedSystemSharedLibraryPackageName();
  }
  @Override
  public String[] getNamesForUids(int[] a0) {
    return delegate.getNamesForUids(a0);
  }
  @Override
  public android.content.ComponentName getHomeActivities(java.util.List<android.content.pm.ResolveInfo> a0) {
    return delegate.getHomeActivities(a0);
  }
  @Override
  public android.content.ComponentName getInstantAppInstallerComponent() {
    return delegate.getInstantAppInstallerComponent();
  }
  @Override
  public android.content.ComponentName getInstantAppResolverSettingsComponent() {
    return delegate.getInstantAppResolverSettingsComponent();
  }
  @Override
  public android.content.Intent getCarLaunchIntentForPackage(String a0) {
    return delegate.getCarLaunchIntentForPackage(a0);
  }
  @Override
  public android.content.pm.ApplicationInfo getApplicationInfoAsUser(String a0, int a1, int a2) throws android.content.pm.PackageManager.NameNotFoundException {
    // This user-scoped lookup goes unreported, whereas getApplicationInfo reports the same kind of
    // String name.
    return delegate.getApplicationInfoAsUser(a0, a1, a2);
  }
  @Override
  public android.content.pm.KeySet getKeySetByAlias(String a0, String a1) {
    return delegate.getKeySetByAlias(a0, a1);
  }
  @Override
  public android.content.pm.KeySet getSigningKeySet(String a0) {
    return delegate.getSigningKeySet(a0);
  }
  @Override
  public android.content.pm.PackageInfo getPackageInfoAsUser(String a0, int a1, int a2) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.getPackageInfoAsUser(a0, a1, a2);
  }
  @Override
  public android.content.pm.ProviderInfo resolveContentProviderAsUser(String a0, int a1, int a2) {
    return delegate.resolveContentProviderAsUser(a0, a1, a2);
  }
  @Override
  public android.content.pm.ResolveInfo resolveActivityAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.resolveActivityAsUser(a0, a1, a2);
  }
  @Override
  public android.content.pm.ResolveInfo resolveServiceAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.resolveServiceAsUser(a0, a1, a2);
  }
  @Override
  public android.content.pm.VerifierDeviceIdentity getVerifierDeviceIdentity() {
    return delegate.getVerifierDeviceIdentity();
  }
  @Override
  public android.content.res.Resources getResourcesForApplicationAsUser(String a0, int a1) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.getResourcesForApplicationAsUser(a0, a1);
  }
  @Override
  public android.graphics.drawable.Drawable getInstantAppIcon(String a0) {
    return delegate.getInstantAppIcon(a0);
  }
  @Override
  public android.graphics.drawable.Drawable getUserBadgeForDensity(android.os.UserHandle a0, int a1) {
    return delegate.getUserBadgeForDensity(a0, a1);
  }
  @Override
  public android.graphics.drawable.Drawable getUserBadgeForDensityNoBackground(android.os.UserHandle a0, int a1) {
    return delegate.getUserBadgeForDensityNoBackground(a0, a1);
  }
  @Override
  public android.graphics.drawable.Drawable loadItemIcon(android.content.pm.PackageItemInfo a0, android.content.pm.ApplicationInfo a1) {
    return delegate.loadItemIcon(a0, a1);
  }
  @Override
  public android.graphics.drawable.Drawable loadUnbadgedItemIcon(android.content.pm.PackageItemInfo a0, android.content.pm.ApplicationInfo a1) {
    return delegate.loadUnbadgedItemIcon(a0, a1);
  }
  @Override
  public android.os.storage.VolumeInfo getPackageCurrentVolume(android.content.pm.ApplicationInfo a0) {
    return delegate.getPackageCurrentVolume(a0);
  }
  @Override
  public android.os.storage.VolumeInfo getPrimaryStorageCurrentVolume() {
    return delegate.getPrimaryStorageCurrentVolume();
  }
  @Override
  public boolean arePermissionsIndividuallyControlled() {
    return delegate.arePermissionsIndividuallyControlled();
  }
  @Override
  public boolean getApplicationHiddenSettingAsUser(String a0, android.os.UserHandle a1) {
    return delegate.getApplicationHiddenSettingAsUser(a0, a1);
  }
  @Override
  public boolean isPackageAvailable(String a0) {
    return delegate.isPackageAvailable(a0);
  }
  @Override
  public boolean isPackageSuspendedForUser(String a0, int a1) {
    return delegate.isPackageSuspendedForUser(a0, a1);
  }
  @Override
  public boolean isSignedBy(String a0, android.content.pm.KeySet a1) {
    return delegate.isSignedBy(a0, a1);
  }
  @Override
  public boolean isSignedByExactly(String a0, android.content.pm.KeySet a1) {
    return delegate.isSignedByExactly(a0, a1);
  }
  @Override
  public boolean isUpgrade() {
    return delegate.isUpgrade();
  }
  @Override
  public boolean isWirelessConsentModeEnabled() {
    return delegate.isWirelessConsentModeEnabled();
  }
  @Override
  public boolean setApplicationHiddenSettingAsUser(String a0, boolean a1, android.os.UserHandle a2) {
    return delegate.setApplicationHiddenSettingAsUser(a0, a1, a2);
  }
  @Override
  public boolean setDefaultBrowserPackageNameAsUser(String a0, int a1) {
    return delegate.setDefaultBrowserPackageNameAsUser(a0, a1);
  }
  @Override
  public boolean setInstantAppCookie(byte[] a0) {
    // Unlike updateInstantAppCookie above, this passes back the delegate's boolean result.
    return delegate.setInstantAppCookie(a0);
  }
  @Override
  public boolean shouldShowRequestPermissionRationale(String a0) {
    return delegate.shouldShowRequestPermissionRationale(a0);
  }
  @Override
  public boolean updateIntentVerificationStatusAsUser(String a0, int a1, int a2) {
    return delegate.updateIntentVerificationStatusAsUser(a0, a1, a2);
  }
  @Override
  public int getInstallReason(String a0, android.os.UserHandle a1) {
    return delegate.getInstallReason(a0, a1);
  }
  @Override
  public int getInstantAppCookieMaxSize() {
    return delegate.getInstantAppCookieMaxSize();
  }
  @Override
  public int getIntentVerificationStatusAsUser(String a0, int a1) {
    return delegate.getIntentVerificationStatusAsUser(a0, a1);
  }
  @Override
  public int getMoveStatus(int a0) {
    return delegate.getMoveStatus(a0);
  }
  @Override
  public int getPackageUidAsUser(String a0, int a1) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.getPackageUidAsUser(a0, a1);
  }
  @Override
  public int getPackageUidAsUser(String a0, int a1, int a2) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.getPackageUidAsUser(a0, a1, a2);
  }
  @Override
  public int getPermissionFlags(String a0, String a1, android.os.UserHandle a2) {
    return delegate.getPermissionFlags(a0, a1, a2);
  }
  @Override
  public int getUidForSharedUser(String a0) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.getUidForSharedUser(a0);
  }
  @Override
  public int installExistingPackage(String a0) throws android.content.pm.PackageManager.NameNotFoundException {
    // Both installExistingPackage overloads and installExistingPackageAsUser forward the name
    // without a report.
    return delegate.installExistingPackage(a0);
  }
  @Override
  public int installExistingPackage(String a0, int a1) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.installExistingPackage(a0, a1);
  }
  @Override
  public int installExistingPackageAsUser(String a0, int a1) throws android.content.pm.PackageManager.NameNotFoundException {
    return delegate.installExistingPackageAsUser(a0, a1);
  }
  @Override
  public int movePackage(String a0, android.os.storage.VolumeInfo a1) {
    return delegate.movePackage(a0, a1);
  }
  @Override
  public int movePrimaryStorage(android.os.storage.VolumeInfo a0) {
    return delegate.movePrimaryStorage(a0);
  }
  @Override
  public java.util.List<android.content.IntentFilter> getAllIntentFilters(String a0) {
    return delegate.getAllIntentFilters(a0);
  }
  @Override
  public java.util.List<android.content.pm.ApplicationInfo> getInstalledApplicationsAsUser(int a0, int a1) {
    return delegate.getInstalledApplicationsAsUser(a0, a1);
  }
  @Override
  public java.util.List<android.content.pm.InstantAppInfo> getInstantApps() {
    return delegate.getInstantApps();
  }
  @Override
  public java.util.List<android.content.pm.IntentFilterVerificationInfo> getIntentFilterVerifications(String a0) {
    return delegate.getIntentFilterVerifications(a0);
  }
  @Override
  public java.util.List<android.content.pm.PackageInfo> getInstalledPackagesAsUser(int a0, int a1) {
    // User-scoped bulk listings forward unreported, matching getInstalledPackages.
    return delegate.getInstalledPackagesAsUser(a0, a1);
  }
  @Override
  public java.util.List<android.content.pm.ResolveInfo> queryBroadcastReceiversAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.queryBroadcastReceiversAsUser(a0, a1, a2);
  }
  @Override
  public java.util.List<android.content.pm.ResolveInfo> queryIntentActivitiesAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.queryIntentActivitiesAsUser(a0, a1, a2);
  }
  @Override
  public java.util.List<android.content.pm.ResolveInfo> queryIntentContentProvidersAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.queryIntentContentProvidersAsUser(a0, a1, a2);
  }
  @Override
  public java.util.List<android.content.pm.ResolveInfo> queryIntentServicesAsUser(android.content.Intent a0, int a1, int a2) {
    return delegate.queryIntentServicesAsUser(a0, a1, a2);
  }
  @Override
  public java.util.List<android.content.pm.SharedLibraryInfo> getSharedLibrariesAsUser(int a0, int a1) {
    return delegate.getSharedLibrariesAsUser(a0, a1);
  }
  @Override
  public java.util.List<android.os.storage.VolumeInfo> getPackageCandidateVolumes(android.content.pm.ApplicationInfo a0) {
    return delegate.getPackageCandidateVolumes(a0);
  }
  @Override
  public java.util.List<android.os.storage.VolumeInfo> getPrimaryStorageCandidateVolumes() {
    return delegate.getPrimaryStorageCandidateVolumes();
  }
  @Override
  public void addCrossProfileIntentFilter(android.content.IntentFilter a0, int a1, int a2, int a3) {
    delegate.addCrossProfileIntentFilter(a0, a1, a2, a3);
  }
  @Override
  public void addOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener a0) {
    // The permissions-change listener is registered on the delegate itself, so its callbacks
    // bypass this wrapper.
    delegate.addOnPermissionsChangeListener(a0);
  }
  @Override
  public void clearApplicationUserData(String a0, android.content.pm.IPackageDataObserver a1) {
    delegate.clearApplicationUserData(a0, a1);
  }
  @Override
  public void clearCrossProfileIntentFilters(int a0) {
    delegate.clearCrossProfileIntentFilters(a0);
  }
  @Override
  public void deleteApplicationCacheFiles(String a0, android.content.pm.IPackageDataObserver a1) {
    delegate.deleteApplicationCacheFiles(a0, a1);
  }
  @Override
  public void deleteApplicationCacheFilesAsUser(String a0, int a1, android.content.pm.IPackageDataObserver a2) {
    delegate.deleteApplicationCacheFilesAsUser(a0, a1, a2);
  }
  @Override
  public void deletePackage(String a0, android.content.pm.IPackageDeleteObserver a1, int a2) {
    // Deletion results arrive through the observer passed to the delegate; this wrapper neither
    // sees nor reports them.
    delegate.deletePackage(a0, a1, a2);
  }
  @Override
  public void deletePackageAsUser(String a0, android.content.pm.IPackageDeleteObserver a1, int a2, int a3) {
    delegate.deletePackageAsUser(a0, a1, a2, a3);
  }
  @Override
  public void flushPackageRestrictionsAsUser(int a0) {
    delegate.flushPackageRestrictionsAsUser(a0);
  }
  @Override
  public void freeStorage(String a0, long a1, android.content.IntentSender a2) {
    delegate.freeStorage(a0, a1, a2);
  }
  @Override
  public void freeStorageAndNotify(String a0, long a1, android.content.pm.IPackageDataObserver a2) {
    delegate.freeStorageAndNotify(a0, a1, a2);
  }
  @Override
  public void getPackageSizeInfoAsUser(String a0, int a1, android.content.pm.IPackageStatsObserver a2) {
    delegate.getPackageSizeInfoAsUser(a0, a1, a2);
  }
  @Override
  public void grantRuntimePermission(String a0, String a1, android.os.UserHandle a2) {
    // Runtime permission grants and revokes forward the package, permission and user without a
    // report.
    delegate.grantRuntimePermission(a0, a1, a2);
  }
  @Override
  public void registerDexModule(String a0, android.content.pm.PackageManager.DexModuleRegisterCallback a1) {
    delegate.registerDexModule(a0, a1);
  }
  @Override
  public void registerMoveCallback(android.content.pm.PackageManager.MoveCallback a0, android.os.Handler a1) {
    // The move callback registers with the delegate and is delivered through the given Handler,
    // without passing through this wrapper.
    delegate.registerMoveCallback(a0, a1);
  }
  @Override
  public void removeOnPermissionsChangeListener(android.content.pm.PackageManager.OnPermissionsChangedListener a0) {
    delegate.removeOnPermissionsChangeListener(a0);
  }
  @Override
  public void replacePreferredActivity(android.content.IntentFilter a0, int a1, android.content.ComponentName[] a2, android.content.ComponentName a3) {
    delegate.replacePreferredActivity(a0, a1, a2, a3);
  }
  @Override
  public void revokeRuntimePermission(String a0, String a1, android.os.UserHandle a2) {
    delegate.revokeRuntimePermission(a0, a1, a2);
  }
  @Override
  public void setUpdateAvailable(String a0, boolean a1) {
    delegate.setUpdateAvailable(a0, a1);
  }
  @Override
  public void unregisterMoveCallback(android.content.pm.PackageManager.MoveCallback a0) {
    delegate.unregisterMoveCallback(a0);
  }
  @Override
  public void updatePermissionFlags(String a0, String a1, int a2, int a3, android.os.UserHandle a4) {
    delegate.updatePermissionFlags(a0, a1, a2, a3, a4);
  }
  @Override
  public void verifyIntentFilter(int a0, int a1, java.util.List<String> a2) {
    delegate.verifyIntentFilter(a0, a1, a2);
  }
}
