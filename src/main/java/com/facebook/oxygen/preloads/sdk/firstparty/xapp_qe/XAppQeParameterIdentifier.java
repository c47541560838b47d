package com.facebook.oxygen.preloads.sdk.firstparty.xapp_qe;

/** The QE parameters other apps may read from the app manager, by the name they pass. */
public enum XAppQeParameterIdentifier {
  X_APP_QE_PARAMETER_BOOLEAN_STUB,
  X_APP_QE_PARAMETER_LONG_STUB,
  MessengerProfileViewRedirectQe_ShouldRedirectToInstallFromViewProfileLink,
  MessengerProfileViewRedirectQe_StillLaunchProfile,
  MessengerProfileViewRedirectQe_RedirectToInstallFreqHours;

  /** Throws IllegalArgumentException for a name that is not a parameter. */
  public static XAppQeParameterIdentifier getXAppQeParameterIdentifier(String name) {
    return valueOf(name);
  }
}
