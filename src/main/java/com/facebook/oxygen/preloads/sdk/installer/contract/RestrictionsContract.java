package com.facebook.oxygen.preloads.sdk.installer.contract;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The installer's provider of restricted-mode state.
 */
public class RestrictionsContract {
  public static final String AUTHORITY = SdkConstants.INSTALLER_PACKAGE + ".restrictions";
}
