package com.facebook.oxygen.appmanager.firstparty.tos;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.PartnerCondition;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

import java.util.Set;

/**
 * The class that orchestrates TOS acceptance and all related actions.
 *
 * It's primary purpose is to:
 * 1. exit the restricted mode when the TOS is accepted
 * 2. notify all the components that need to be aware that the terms of service were accepted
 * 3. enable or disable the TOS components depending on whether the TOS is required
 **/
public class TosManager {
  private static volatile TosManager instance;
  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<RestrictedModeController> restrictedModeManager;
  private final Provider<PartnerCondition> partnerCondition;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Set<TosAcceptanceListener> subsystemListeners;
  private final Provider<SharedPreferences> sharedPreferences;
  private InjectionContext providerContext;

  public static final TosManager getInstance(InjectionContext injector, Object key) {
    if (instance == null) {
      synchronized (TosManager.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new TosManager(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public TosManager(InjectionContext injector) {
    this.providerContext = new InjectionContext(0, injector);
    this.context = InjectorRegistry.getProvider(BindingKeys.CONTEXT, providerContext);
    this.packageManager =
        InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, providerContext);
    this.restrictedModeManager =
        InjectorRegistry.getProvider(BindingKeys.RESTRICTED_MODE_CONTROLLER, providerContext);
    this.partnerCondition =
        InjectorRegistry.getProvider(BindingKeys.PARTNER_CONDITION, providerContext);
    this.analyticsLogger =
        InjectorRegistry.getProvider(BindingKeys.ANALYTICS_LOGGER_ID, providerContext);
    this.subsystemListeners =
        (Set) InjectorRegistry.getSet(BindingKeys.TOS_ACCEPTANCE_LISTENERS, providerContext);
    this.sharedPreferences =
        InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, providerContext);
  }

  /** Returns true unless the restricted mode controller reports that exiting is allowed. */
  public boolean isUnrestricted() {
    return !restrictedModeManager.get().isExitAllowed();
  }

  /**
   * Checks if the FB4A app is eligible for the early TOS dialog based on the shared preferences.
   *
   * @param packageName the package name of the app to be checked.
   */
  public boolean isEarlyTosEligible(String packageName) {
    return packageName != null
        && packageName.equals("com.facebook.katana")
        && sharedPreferences.get().getBoolean(
            "should_show_fb4a_early_tos_for_variants_experiment", true);
  }

  /** Disables launching the FB4A early TOS dialog by modifying the shared preferences. */
  private void disableEarlyTosExperiment() {
    sharedPreferences.get().edit().putBoolean(
        "should_show_fb4a_early_tos_for_variants_experiment",
        false).apply();
  }

  /**
   * Check whether the user should see the explicit TOS, i.e. the app is restricted and the partner
   * condition is restricted as well.
   *
   * @return whether the user should be prompted with the TOS.
   */
  public boolean isPartnerTosEligible() {
    return restrictedModeManager.get().isRestricted() && partnerCondition.get().isRestricted();
  }
  /**
   * Called when the user accepts the TOS.
   * @param subsystem indicates which TOS subsystem the acceptance has been recorded for
   *   For example first party, legacy text, early tos...
   * @param tosAcceptor package name of the application that triggered the TOS check
   */
  public void recordAcceptance(TosSubsystem subsystem, String tosAcceptor) {
    if (isUnrestricted()) {
      // trigger logic to exit restricted mode
      restrictedModeManager.get().exitUnrestricted(
          UnrestrictedExitMode.USER_INTENT,
          subsystem.getName(),
          "TOS accepted by " + tosAcceptor);
      // notify registered listeners that TOS acceptance has happened
      notifyListeners(subsystem, tosAcceptor);
      // log the acceptance
      logAcceptance(subsystem, tosAcceptor);
    }

    if (isEarlyTosEligible(tosAcceptor)) {
      disableEarlyTosExperiment();
    }
  }

  /**
   * Enables/Disable the TOS components based on the current states.
   *
   * If the TOS is eligible, the core TOS components will be enabled, otherwise the TOS
   * components are disabled.
   */
  public void refreshComponentStates() {
    setTosComponentsEnabled(isUnrestricted());
    setExplicitTosEnabled(isPartnerTosEligible());
  }

  /** Enables or disables all the ShouldAcceptTos and ShouldShowTos components. */
  private void setTosComponentsEnabled(boolean enabled) {
    ComponentName tosCheckComponent = new ComponentName(context.get(), ShouldAcceptTos.class);
    ComponentName tosShowComponent = new ComponentName(context.get(), ShouldShowTos.class);
    int newState = enabled
        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    packageManager.get().setComponentEnabledSetting(
        tosCheckComponent,
        newState,
        PackageManager.DONT_KILL_APP);
    packageManager.get().setComponentEnabledSetting(
        tosShowComponent,
        newState,
        PackageManager.DONT_KILL_APP);
  }

  /** Enables/disables the ShouldShowExplicitTos component. */
  private void setExplicitTosEnabled(boolean enabled) {
    ComponentName explicitTosShowComponent = new ComponentName(
        context.get(),
        ShouldShowExplicitTos.class);
    int newState = enabled
        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    packageManager.get().setComponentEnabledSetting(
        explicitTosShowComponent,
        newState,
        PackageManager.DONT_KILL_APP);
  }

  /**
   * Notifies all registered TOS listeners that the terms of service have been accepted.
   *
   * @param subsystem the actual subsystem that the listener is for
   * @param tosAcceptor optional parameter of the application that approved the TOS
   */
  public void notifyListeners(TosSubsystem subsystem, String tosAcceptor) {
    for(TosAcceptanceListener listener : subsystemListeners) {
      listener.onTosAccepted(subsystem, tosAcceptor);
    }
  }

  /**
   * Logs the TOS acceptance to the analytics logger.
   */
  private void logAcceptance(TosSubsystem subsystem, String tosAcceptor) {
    EventBuilder log =
        analyticsLogger.get().log(AppManagerEvents.FirstPartyEvents.tosAcceptedEvent);

    // log it only if enabled
    if (log.isSampled()) {
      log.addParam("subsystem", subsystem.getName());
      if (tosAcceptor != null) {
        log.addParam("package_name", tosAcceptor);
      }
      log.log();
    }
  }
}
