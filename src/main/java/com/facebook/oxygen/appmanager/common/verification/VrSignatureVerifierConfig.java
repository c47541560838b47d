/*
 * Answers whether the VR signature verifier's kill switch is on by querying feature flags.
 * getInstance fetches the registered instance through its verifier ID, while create builds a new
 * one inside the injector scope. The FeatureFlags provider is held, and it is resolved on every
 * isKillSwitchEnabled call rather than once at construction.
 */
package com.facebook.oxygen.appmanager.common.verification;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.verification.SignatureVerifierConfig;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

@Nullsafe(value = Nullsafe.Mode.LOCAL)
public class VrSignatureVerifierConfig implements SignatureVerifierConfig {
  private final Provider<FeatureFlags> killSwitches;
  private InjectionContext injectionContext;

  /**
   * Looks the instance up under VR_SIGNATURE_VERIFIER_CONFIG and casts the result. A different
   * type bound to that key would fail with a ClassCastException.
   */
  public static final VrSignatureVerifierConfig getInstance(InjectionContext injector) {
    return (VrSignatureVerifierConfig)
        InjectorRegistry.getInstance(
            VerifierModule.VerifierIds.VR_SIGNATURE_VERIFIER_CONFIG,
            injector,
            null);
  }

  public static final VrSignatureVerifierConfig create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new VrSignatureVerifierConfig(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public VrSignatureVerifierConfig(InjectionContext injector) {
    this.killSwitches =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.FEATURE_FLAGS,
            injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public boolean isKillSwitchEnabled() {
    // This is the flag name that KillSwitchDefaults lists with a default of false.
    return killSwitches.get().isEnabled("appmanager_vr_sig_verifier_killswitch");
  }
}
