/*
 * Groups the binding keys for the verifier configs and kill-switch defaults, reusing the shared
 * BindingKeys values. The getInstance methods in the config classes look instances up through
 * these IDs.
 */
package com.facebook.oxygen.appmanager.common.verification;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;

@Nullsafe(value = Nullsafe.Mode.LOCAL)
public abstract class VerifierModule extends InjectionModule {
  public static final class VerifierIds {
    public static final int VR_SIGNATURE_VERIFIER_CONFIG =
        BindingIds.BindingKeys.VR_SIGNATURE_VERIFIER_CONFIG;
    public static final int ZIP_COMPAT_VERIFIER_CONFIG =
        BindingIds.BindingKeys.ZIP_COMPAT_VERIFIER_CONFIG;
    public static final int KILL_SWITCH_DEFAULTS =
        BindingIds.BindingKeys.KILL_SWITCH_DEFAULTS;
  }
}
