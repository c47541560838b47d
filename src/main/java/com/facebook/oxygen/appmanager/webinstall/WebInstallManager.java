/*
 * Keeps this app's own web-install and app-link activities enabled or disabled through the
 * PackageManager. It decides per target package from whether that package is fully installed, only
 * a stub, or disabled, and from kill switches, preload status, experiment values and logged-out
 * gates. Initialization, config and gatekeeper updates, and package install, update, delete and
 * change events all route into refreshComponentStates for the shared activities and into the
 * per-package apply methods, which look up their component in the WebInstallContract maps. Most
 * per-package decisions also store a reason string in SharedPreferences, read back by
 * getEnabledReason.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateA;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateB;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateC;
import com.facebook.oxygen.appmanager.webinstall.gates.WebInstallGateD;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.packages.event.fused.FusedPackageListener;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;
import com.facebook.secure.uri.SecureUri;
import com.google.common.base.Optional;

import java.util.Set;

/**
 * This class manages the different components involved in installing an app via web install.
 * <p>
 * Activities are enabled or disabled depending on the state of the related packages
 * (installed, stub or disabled), kill switches and experiments, and are updated again
 * whenever packages, experiments or kill switches change.
 */

public class WebInstallManager
  implements LowPriorityInitializer,
             ConfigUpdateListener,
             FusedPackageListener,
             GatekeeperStore {

  /**
   * Lazily built shared instance; volatile so a thread passing the unlocked null test in
   * getInstance sees a fully constructed object.
   */
  private static volatile WebInstallManager instance;
  private final Provider<Context> context;
  
  private final Provider<PackageManager> packageManager;
  private final Provider<QuickExperimentProvider> qeProvider;
  private final Provider<FeatureFlags> killSwitchProvider;
  private final Provider<SdkStatusCollector> installStatusProvider;
  private final Provider<CountersStore> logger;
  
  private final Provider<WebInstallGateA> fb4aLoggedOutGate;
  private final Provider<WebInstallGateB> fbliteLoggedOutGate;
  private final Provider<WebInstallGateC> instagramLoggedOutGate;
  private final Provider<WebInstallGateD> messengerLoggedOutGate;
  
  private final Provider<SharedPreferences> prefs;
  private final Provider<FactorySettingsStorage> partnerIdProvider;

  private InjectionContext injectionContext;

  /**
   * Browsable VIEW intent used by isComponentDefaultActivity to ask which activity the system
   * would pick as the default handler for this URL.
   */
  private final Intent viewIntent = new Intent(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_DEFAULT)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setData(SecureUri.parse("https://m.social.example/click.php"));

  /**
   * The instance is created under the class lock with the application-level injector, and only
   * when PooledInjectionContext.obtain returns non-null; that context is released in the finally
   * block. Otherwise the current field value is returned as it is. The second argument is never
   * read.
   */
  public static final WebInstallManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (WebInstallManager.class) {
        PooledInjectionContext initializer = PooledInjectionContext.obtain(instance, injector);
        if (initializer != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              // exitScope sits in a finally block so the registry scope is popped even if the
              // constructor throws.
              InjectorRegistry.enterScope(applicationInjector);
              instance = new WebInstallManager(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            initializer.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Collaborators are held as Providers, and every method calls get() at the point of use rather
   * than caching the object.
   */
  public WebInstallManager(InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
    logger = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, injectionContext);
    packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    qeProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectionContext);
    killSwitchProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    partnerIdProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);
    prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    installStatusProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, injectionContext);
    fbliteLoggedOutGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.FBLITE_LOGGED_OUT_GATE, injectionContext);
    fb4aLoggedOutGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.FB4A_LOGGED_OUT_GATE, injectionContext);
    messengerLoggedOutGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.MESSENGER_LOGGED_OUT_GATE, injectionContext);
    instagramLoggedOutGate = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTAGRAM_LOGGED_OUT_GATE, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }
  
  /**
   * Listen to QE updates and update components accordingly.
   */
  @Override
  public void onConfigsUpdated(Set<String> updatedExperiments) {
    // A change to the global web install experiment re-evaluates the shared activities.
    // Per-package experiments from WebInstallContract.experiments then re-evaluate only that
    // package's logged-out activity.
    if (updatedExperiments.contains("sessionless__appmanager_web_install_experiment")) {
      refreshComponentStates();
    }

    for (String packageName : WebInstallContract.experiments.keySet()) {
      String experiment = WebInstallContract.experiments.get(packageName);
      if (updatedExperiments.contains(experiment)) {
        applyQeState(packageName);
      }
    }
  }

  /**
   * Listen to kill switch updates and update components accordingly.
   */
  @Override
  public void onGatekeepersChanged(Set<String> updatedKillSwitches) {
    // The global switch feeds isPartnerBlocked, so the shared activities are recomputed. A
    // per-package switch re-applies the app-link, logged-out and stub activities of that package,
    // in that order.
    if (updatedKillSwitches.contains("appmanager_aloha_webinstall_killswitch")) {
      refreshComponentStates();
    }

    for (String packageName : WebInstallContract.killSwitches.keySet()) {
      String killSwitch = WebInstallContract.killSwitches.get(packageName);
      if (updatedKillSwitches.contains(killSwitch)) {
        applyInstallExperiment(packageName);
        applyQeState(packageName);
        applyKillSwitchState(packageName);
      }
    }
  }

  /**
   * Listen to package install events and update components accordingly.
   */
  @Override
  public void onPackageInstalled2(String packageName) {
    // The three containsKey checks run in sequence. A package absent from appLinkActivities skips
    // everything, and one absent from loggedOutActivities never reaches applyHelperState even if
    // stubActivities lists it. The other three package callbacks follow the same chain.
    if (!WebInstallContract.appLinkActivities.containsKey(packageName)) {
      return;
    }

    applyInstallExperiment(packageName);

    if (!WebInstallContract.loggedOutActivities.containsKey(packageName)) {
      return;
    }
    applyQeState(packageName);
    
    if (!WebInstallContract.stubActivities.containsKey(packageName)) {
      return;
    }
    applyHelperState(packageName);
  }

  /**
   * Listen to package update events and update components accordingly.
   */
  @Override
  public void onPackageUpdated2(String packageName) {
    if (!WebInstallContract.appLinkActivities.containsKey(packageName)) {
      return;
    }

    applyInstallExperiment(packageName);

    if (!WebInstallContract.loggedOutActivities.containsKey(packageName)) {
      return;
    }
    applyQeState(packageName);
    
    if (!WebInstallContract.stubActivities.containsKey(packageName)) {
      return;
    }
    applyHelperState(packageName);
  }

  /**
   * Listen to package delete events and update components accordingly.
   */
  @Override
  public void onPackageDeleted2(String packageName) {
    if (!WebInstallContract.appLinkActivities.containsKey(packageName)) {
      return;
    }

    applyInstallExperiment(packageName);

    if (!WebInstallContract.loggedOutActivities.containsKey(packageName)) {
      return;
    }
    applyQeState(packageName);
    
    if (!WebInstallContract.stubActivities.containsKey(packageName)) {
      return;
    }
    applyHelperState(packageName);
  }

  /**
   * Listen to package change events and update components accordingly.
   */
  @Override
  public void onPackageChanged2(String packageName) {
    if (!WebInstallContract.appLinkActivities.containsKey(packageName)) {
      return;
    }

    applyInstallExperiment(packageName);

    if (!WebInstallContract.loggedOutActivities.containsKey(packageName)) {
      return;
    }
    applyQeState(packageName);

    if (!WebInstallContract.stubActivities.containsKey(packageName)) {
      return;
    }
    applyHelperState(packageName);
  }

  /**
   * Update all components on initialization.
   */
  @Override
  public void run() {
    // Shared activities first, then every package in each of the three contract maps.
    refreshComponentStates();
    refreshAll();
  }

  /**
   * Disables the web install components while the runnable runs, and restores
   * them after a delay.
   */
  public void runAndRefresh(Runnable runnable) {
    // All four shared activities are turned off, then the runnable runs synchronously on the
    // caller's thread.
    updateComponentStates(false, false, false);
    runnable.run();

    // new Handler() binds to the calling thread's Looper, so this must be called on a thread that
    // has one. The delay comes from REFRESH_DELAY_MS, with a default of 500 ms. The task only
    // calls refreshComponentStates; per-package components are left as they are.
    new Handler().postDelayed(
      new WebInstallRefreshTask(this),
      qeProvider.get().getInt(
        0,
        0,
        ExperimentParams.REFRESH_DELAY_MS, 500));
  }

  /**
   * Return whether web install is enabled.
   */
  public boolean isWebInstallEnabled() {
    // A partner block overrides both rollout flags.
    if (isPartnerBlocked()) {
      return false;
    }

    // These checks pass 1 as the second argument, whereas refreshComponentStates passes 0 when it
    // reads the same parameters.
    return isLegacyEnabledForRollout(1) ||
           isStubEnabled(1);
  }

  /**
   * Return whether app install is enabled.
   */
  public boolean isAppLinkEnabled() {
    if (isPartnerBlocked()) {
      return false;
    }

    return isAppInstallEnabled(1);
  }

  /**
   * Return whether the legacy flag is enabled.
   */
  public boolean isLegacyEnabled() {
    return qeProvider.get().getBoolean(
      0,
      0,
      ExperimentParams.LEGACY_ENABLED, false);
  }

  /**
   * Enables or disables the shared web install activities based on partner id and rollouts.
   */
  final void refreshComponentStates() {
    // Each flag is an OR, so a partner block alone turns on all three, still subject to the API
    // level check for the last two.
    boolean isShadowActivityEnabled = isPartnerBlocked() ||
      isWebInstallRolloutEnabled(0) ||
      isLegacyEnabledForRollout(0);
      
    // Only enabled on API level 23 and above.
    boolean isWebInstallActivityV2Enabled = Build.VERSION.SDK_INT >= 23 && (
      isPartnerBlocked() ||
      isAndroidInstallEnabled(0) ||
      isStubEnabled(0));
    
    // Only enabled on API level 23 and above.
    boolean isAppLinkActivityEnabled = Build.VERSION.SDK_INT >= 23 && (
      isPartnerBlocked() ||
      isAppLinkRolloutEnabled(0) ||
      isAppInstallEnabled(0));

    // The first flag drives deepLinkActivity, and together with the second it also drives
    // WebInstallActivity.
    updateComponentStates(
      isShadowActivityEnabled,
      isWebInstallActivityV2Enabled,
      isAppLinkActivityEnabled);
  }
  
  /**
   * Checks run in a fixed order, and the first failing one disables the component and records its
   * reason. For example, an installed app records "app_installed" even when its kill switch is
   * also off.
   */
  private void applyInstallExperiment(String packageName) {
    String component = WebInstallContract.appLinkActivities.get(packageName);
    if (component == null) {
      return;
    }

    // API 23 is Android 6.0; below it the component is never enabled.
    if (Build.VERSION.SDK_INT < 23) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "android_version");
      return;
    }

    // always disabled if the app is installed
    if (isPackageInstalled(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "app_installed");
      return;
    }

    // always disabled if the package is disabled
    if (isPackageDisabled(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "stub_disabled");
      return;
    }

    String killSwitch = WebInstallContract.killSwitches.get(packageName);
    if (!killSwitchProvider.get().isEnabled(killSwitch)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "kill_switch");
      return;
    }

    if (!installStatusProvider.get().isPreloadedPackage(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "cant_install");
      return;
    }

    // The component is enabled before probing because PackageManager does not resolve intents to
    // disabled components. If the probe fails, the component is switched off again.
    setComponentEnabled(component, true);

    if (!canResolveAppLink(component)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "app_link_failed");
      return;
    }

    saveEnabledReason(component, "enabled");
  }
  
  /**
   * Same chain as applyInstallExperiment, with an extra gate check from isLoggedOutActivityEnabled
   * before enabling, recorded as "qe_check".
   */
  private void applyQeState(String packageName) {
    String component = WebInstallContract.loggedOutActivities.get(packageName);
    if (component == null) {
      return;
    }

    if (Build.VERSION.SDK_INT < 23) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "android_version");
      return;
    }

    // disabled if this package is installed
    if (isPackageInstalled(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "app_installed");
      return;
    }

    // always disabled if the package is disabled
    if (isPackageDisabled(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "stub_disabled");
      return;
    }

    String killSwitch = WebInstallContract.killSwitches.get(packageName);
    if (!killSwitchProvider.get().isEnabled(killSwitch)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "kill_switch");
      return;
    }

    if (!installStatusProvider.get().isPreloadedPackage(packageName)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "cant_install");
      return;
    }

    // enabled if run-time experiment says so
    if (!isLoggedOutActivityEnabled(component)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "qe_check");
      return;
    }

    setComponentEnabled(component, true);

    if (!canResolveAppLink(component)) {
      setComponentEnabled(component, false);
      saveEnabledReason(component, "app_link_failed");
      return;
    }

    saveEnabledReason(component, "enabled");
  }
  
  /**
   * Saves no reason. The component is enabled only for a stub (versionCode exactly 1) whose
   * application is enabled. For example, versionCode 1 and enabled gives enabled, versionCode 5
   * gives disabled, and a missing package fails isStubInstalled and gives disabled.
   */
  private void applyHelperState(String packageName) {
    String component = WebInstallContract.stubActivities.get(packageName);
    if (component == null) {
      return;
    }

    if (Build.VERSION.SDK_INT < 23) {
      setComponentEnabled(component, false);
      return;
    }

    boolean isEnabled =
      // always disabled if app is installed
      !isPackageInstalled(packageName) &&
      // always disabled if only the stub is not installed
      isStubInstalled(packageName) &&
      // always disabled if the package is disabled
      !isPackageDisabled(packageName);

    setComponentEnabled(component, isEnabled);
    
    // The probe runs only when enabled, since a disabled component could not resolve anyway.
    if (isEnabled && !canResolveAppLink(component)) {
      setComponentEnabled(component, false);
    }
  }
  
  /**
   * Forces the stub activity off when the package's kill switch is off or the package is not
   * preloaded; otherwise applyHelperState decides. A null component is ignored by
   * setComponentEnabled and by applyHelperState.
   */
  private void applyKillSwitchState(String packageName) {
    String component = WebInstallContract.stubActivities.get(packageName);
    String killSwitch = WebInstallContract.killSwitches.get(packageName);
    
    if (!killSwitchProvider.get().isEnabled(killSwitch)) {
      setComponentEnabled(component, false);
      return;
    }
    
    if (!installStatusProvider.get().isPreloadedPackage(packageName)) {
      setComponentEnabled(component, false);
      return;
    }
    
    applyHelperState(packageName);
  }
  
  /**
   * Iterates each map on its own, unlike the package callbacks, so a package listed only in
   * stubActivities is still handled here.
   */
  void refreshAll() {
    for (String packageName : WebInstallContract.appLinkActivities.keySet()) {
      applyInstallExperiment(packageName);
    }
    for (String packageName : WebInstallContract.loggedOutActivities.keySet()) {
      applyQeState(packageName);
    }
    for (String packageName : WebInstallContract.stubActivities.keySet()) {
      applyHelperState(packageName);
    }
  }
  
  /**
   * Blocked only when a partner id is present, normalizes to the BUILDING8 id, and the global kill
   * switch reports disabled. No partner id means not blocked.
   */
  private boolean isPartnerBlocked() {
    Optional<String> partnerId = partnerIdProvider.get().getSettings().getPartnerId();
    if (!partnerId.isPresent()) {
      return false;
    }

    final String id = PartnerId.normalize(partnerId.get());
    
    return PartnerId.BUILDING8.getId().equals(id) &&
      !killSwitchProvider.get().isEnabled("appmanager_aloha_webinstall_killswitch");
  }

  /**
   * Each rollout helper reads one boolean experiment parameter with a default of false; they
   * differ only in the parameter name.
   */
  private boolean isWebInstallRolloutEnabled(int buckets) {
    return qeProvider.get().getBoolean(
      0,
      buckets,
      ExperimentParams.WEB_INSTALL_ROLLOUT,
      false);
  }

  private boolean isAndroidInstallEnabled(int buckets) {
    return qeProvider.get().getBoolean(
      0,
      buckets,
      ExperimentParams.ANDROID_INSTALL_ROLLOUT,
      false);
  }

  private boolean isStubEnabled(int buckets) {
    return qeProvider.get().getBoolean(
      0,
      buckets,
      ExperimentParams.STUB_ROLLOUT,
      false);
  }

  private boolean isAppLinkRolloutEnabled(int buckets) {
    return qeProvider.get().getBoolean(
      0,
      buckets,
      ExperimentParams.APP_LINK_ROLLOUT,
      false);
  }

  private boolean isAppInstallEnabled(int buckets) {
    return qeProvider.get().getBoolean(
      0,
      buckets,
      ExperimentParams.APP_INSTALL_ROLLOUT,
      false);
  }

  private boolean isLegacyEnabledForRollout(int buckets) {
      return qeProvider.get().getBoolean(
        0,
        buckets,
        ExperimentParams.APP_LINK_FALLBACK_ROLLOUT,
        false);
  }

  /**
   * Returns "all" when the experiment provides no value.
   */
  public String getWebInstallMode() {
      return qeProvider.get().getString(
              0,
              0,
              ExperimentParams.WEB_INSTALL_MODE,
              "all");
  }

  /**
   * Applies the three flags and then checks whether appLinkActivityV2 is the default handler for
   * viewIntent. This check can only succeed if that activity is still enabled. On success its
   * state is kept and a success counter is bumped; otherwise it is forced off and a failure
   * counter is bumped.
   */
  private void updateComponentStates(
      boolean webInstallActivity,
      boolean webInstallActivityV2,
      boolean appLinkActivity) {

    setComponentEnabled(WebInstallContract.deepLinkActivity, webInstallActivity);
    setComponentEnabled(WebInstallContract.appLinkActivity, webInstallActivityV2);
    setComponentEnabled(WebInstallContract.appLinkActivityV2, appLinkActivity);
    setComponentEnabled(
        WebInstallActivity.class.getName(),
        webInstallActivity || webInstallActivityV2);

    if (isComponentDefaultActivity(WebInstallContract.appLinkActivityV2)) {
      setComponentEnabled(WebInstallContract.appLinkActivityV2, appLinkActivity);
      logger.get().incrementCounter("/webinstall/resolveapplink/success");
    } else {
      setComponentEnabled(WebInstallContract.appLinkActivityV2, false);
      logger.get().incrementCounter("/webinstall/resolveapplink/failed");
    }
  }

  /**
   * A null class name is silently ignored. DONT_KILL_APP keeps the app's process alive when a
   * component's state changes.
   */
  private void setComponentEnabled(String className, boolean isEnabled) {
    if (className == null) {
      return;
    }

    ComponentName componentName = new ComponentName(context.get(), className);
    // An explicit enabled or disabled state is written, never the manifest default.
    int enabledState = isEnabled ?
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    packageManager.get().setComponentEnabledSetting(
      componentName,
      enabledState,
      PackageManager.DONT_KILL_APP);
  }
  
  /**
   * Both names come from this app's context, so only class names are compared. A null result, or a
   * chooser returned because several activities match, yields false.
   */
  private boolean isComponentDefaultActivity(String className) {
    ResolveInfo resolved = packageManager
      .get()
      .resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);

    ComponentName component = new ComponentName(
      context.get(),
      className);

    return resolved != null &&
      component.getClassName().equals(resolved.activityInfo.name);
  }
  
  /**
   * The argument serves both as the key into appLinkUrls and as the class name compared with the
   * resolved activity. Callers in this class pass component class names. A missing URL yields
   * false.
   */
  public boolean canResolveAppLink(String packageName) {
    String resolveUrl = WebInstallContract.appLinkUrls.get(packageName);
    if (resolveUrl == null) {
      return false;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW)
      .addCategory(Intent.CATEGORY_DEFAULT)
      .addCategory(Intent.CATEGORY_BROWSABLE)
      .setData(SecureUri.parse(resolveUrl));

    ResolveInfo resolved = packageManager.get().resolveActivity(
      intent,
      PackageManager.MATCH_DEFAULT_ONLY);

    ComponentName component = new ComponentName(
      context.get(),
      packageName);

    return resolved != null &&
      component.getClassName().equals(resolved.activityInfo.name);
  }
  
  /**
   * A versionCode above 1 counts as a full install, while exactly 1 is what isStubInstalled treats
   * as a stub. The two are never both true, and both are false for a missing package.
   */
  public boolean isPackageInstalled(String packageName) {
    try {
      PackageInfo info = packageManager.get().getPackageInfo(
        packageName,
        PackageManager.GET_META_DATA);
      
      return info.versionCode > 1;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
  
  /**
   * Matches fully qualified activity class names. Each gate passes if either of its two checks
   * passes; the Instagram case only evaluates them in the other order. The IG Lite activity is
   * always allowed, and any other name is refused.
   */
  public boolean isLoggedOutActivityEnabled(String componentName) {
    switch (componentName) {
      case "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFbliteLoggedOutActivity":
        return fbliteLoggedOutGate.get().isEnabledFirst() ||
               fbliteLoggedOutGate.get().isEnabledSecond();
        
      case "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4ALoggedOutActivity":
        return fb4aLoggedOutGate.get().isEnabledFirst() ||
               fb4aLoggedOutGate.get().isEnabledSecond();
        
      case "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerLoggedOutActivity":
        return messengerLoggedOutGate.get().isEnabledFirst() ||
               messengerLoggedOutGate.get().isEnabledSecond();
        
      case "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkInstagramLoggedOutActivity":
        return instagramLoggedOutGate.get().isEnabledSecond() ||
               instagramLoggedOutGate.get().isEnabledFirst();
        
      case "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkIgliteLoggedOutActivity":
        return true;
    }
    return false;
  }

  public boolean isStubInstalled(String packageName) {
    try {
      PackageInfo info = packageManager.get().getPackageInfo(
        packageName,
        PackageManager.GET_META_DATA);

      return info.versionCode == 1;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
  
  /**
   * A missing package reports as not disabled, so the "stub_disabled" branch is reached only for a
   * package that exists with its application disabled.
   */
  public boolean isPackageDisabled(String packageName) {
    try {
      PackageInfo info = packageManager.get().getPackageInfo(
        packageName,
        PackageManager.GET_META_DATA);

      return !info.applicationInfo.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * The key is the prefix plus the component class name. apply() updates the in-memory preferences
   * at once and writes to disk in the background.
   */
  private void saveEnabledReason(String component, String reason) {
    prefs
      .get()
      .edit()
      .putString("/appmanager/webinstall/enabled/" + component, reason)
      .apply();
  }

  /**
   * Returns an empty string when no reason was ever stored, as for components handled only by
   * applyHelperState or applyKillSwitchState.
   */
  public String getEnabledReason(String component) {
    return prefs
      .get()
      .getString("/appmanager/webinstall/enabled/" + component, "");
  }
}
