/*
 * Answers early-TOS questions from the TOS manager and the factory partner settings: whether early
 * TOS is pending, recording acceptance per package, and whether to show a TOS footer. Both stores
 * are resolved lazily on first use.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.NorthAmericaPartners;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.google.common.base.Optional;

// Early TOS state, backed by the TOS manager and the factory settings.
public class EarlyTosState {
  private InjectionContext injectionContext;
  private final Provider<TosManager> tosProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.TOS_MANAGER);
  private final Provider<FactorySettingsStorage> partnerSettingsProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);

  /**
   * Creates the state inside the injector scope. The scope is exited in finally, even if
   * construction fails.
   */
  public static final EarlyTosState getInstance(InjectionContext injectionContext2,
      Object caller) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new EarlyTosState(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public EarlyTosState(InjectionContext injectionContext2) {
    this.injectionContext = new InjectionContext(0, injectionContext2);
  }

  public boolean isEarlyTosPending(String packageName) {
    // Pending whenever the TOS manager reports that it is not unrestricted.
    return !tosProvider.get().isUnrestricted();
  }

  // records the early TOS acceptance for the package
  public void markEarlyTosAccepted(String packageName) {
    // Acceptance is stored under the early TOS subsystem, keyed by package name.
    tosProvider.get().recordAcceptance(TosSubsystem.EARLY_TOS, packageName);
  }

  /**
   * Only the exact key tos_footer can return true; null or any other value returns false. With
   * that key, a missing partner id shows the footer. A partner id whose normalized form is in the
   * North America list hides it.
   */
  public boolean shouldShowTosFooter(String packageName) {
    if (packageName != null && packageName.equals("tos_footer")) {
      Optional<String> rawPartnerId = partnerSettingsProvider.get().getSettings().getPartnerId();
      if (rawPartnerId.isPresent()) {
        String partnerId = PartnerId.normalize(rawPartnerId.get());
        if (NorthAmericaPartners.northAmericaIds.contains(partnerId)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
