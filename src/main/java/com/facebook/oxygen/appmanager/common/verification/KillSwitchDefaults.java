/*
 * Supplies default values for three verifier kill-switch flags: the ozone signature switch is on,
 * and the VR signature and ZIP compat switches are off. get() returns the same list as getFlags().
 * The create factory ignores the injector.
 */
package com.facebook.oxygen.appmanager.common.verification;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.gatekeeper.FlagConfig;
import com.facebook.preloads.platform.support.gatekeeper.FlagSupplier;
import com.google.common.collect.ImmutableList;

@Nullsafe(value = Nullsafe.Mode.LOCAL)
public class KillSwitchDefaults implements FlagSupplier {
  @Override
  public Object get() {
    return getFlags();
  }

  public static final KillSwitchDefaults create(InjectionContext injector, Object unused) {
    return new KillSwitchDefaults();
  }

  @Override
  public ImmutableList<FlagConfig> getFlags() {
    // The VR and ZIP compat names are the same strings that VrSignatureVerifierConfig and
    // ZipCompatVerifierConfig read. Each call builds a new immutable list.
    return ImmutableList.of(
        new FlagConfig("appmanager_ozone_sig_verifier_killswitch", true),
        new FlagConfig("appmanager_vr_sig_verifier_killswitch", false),
        new FlagConfig("appmanager_zip_compat_killswitch", false));
  }
}
