/*
 * Runs as a low-priority initializer that lifts restricted mode automatically when the device's
 * factory partner ID, after normalization, equals the BUILDING8 or Telly partner ID. run delegates
 * to exitIfFirstParty. That method checks the restricted-mode controller first and reads factory
 * settings only while the device is still restricted, so an unrestricted device never touches
 * partner settings. Both dependencies are lazies, resolved on first get rather than at
 * construction.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.base.Optional;

/**
 * Checks the first party conditions.
 * <p/>
 * If this application is running on a first party device, restricted mode is exited.
 */
public class FirstPartyExitCondition implements LowPriorityInitializer {
  /**
   * Looked up without an explicit injection context, unlike the controller lazy below.
   */
  private final Lazy<FactorySettingsStorage> partnerSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);

  private final Lazy<RestrictedModeController> restrictedModeSettings;
  private InjectionContext $injectionScope;

  /**
   * Creates an instance within the given injector's context.
   */
  public static final FirstPartyExitCondition newInstance(InjectionContext injector, Object unused) {
    try {
      // The scope is entered before construction and exited in finally, so a constructor that
      // throws still leaves the scope.
      InjectorRegistry.enterScope(injector);
      return new FirstPartyExitCondition(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  FirstPartyExitCondition(InjectionContext $injectionContext) {
    this.restrictedModeSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, $injectionScope);
    this.$injectionScope = new InjectionContext(0, $injectionContext);
  }

  @Override
  public void run() {
    exitIfFirstParty();
  }

  protected void exitIfFirstParty() {
    // Once restricted mode is off there is nothing to do, and a later run does not call
    // exitUnrestricted again.
    if (!restrictedModeSettings.get().isRestricted()) {
      return;
    }

    Optional<String> partnerId = partnerSettings.get().getSettings().getPartnerId();

    // An absent partner ID leaves the device restricted.
    if (!partnerId.isPresent()) {
      return;
    }

    // The helpers below match against PartnerId ids, so the comparison uses the normalized form.
    String normalizedPartnerId = PartnerId.normalize(partnerId.get());

    if (isBuilding8(normalizedPartnerId)) {
      // Both branches make the same AUTOMATIC exit with the same subsystem tag and reason text.
      restrictedModeSettings.get().exitUnrestricted(UnrestrictedExitMode.AUTOMATIC, "partner-condition",
                                             "Facebook first-party device"
      );
    } else if (isTelly(normalizedPartnerId)) {
      restrictedModeSettings.get().exitUnrestricted(UnrestrictedExitMode.AUTOMATIC, "partner-condition",
                                             "Facebook first-party device"
      );
    }
  }

  private boolean isBuilding8(String partnerId) {
    // Calling equals on the constant side means a null argument yields false instead of throwing.
    return PartnerId.BUILDING8.getId().equals(partnerId);
  }

  private boolean isTelly(String partnerId) {
    return PartnerId.Telly.getId().equals(partnerId);
  }
}
