package com.facebook.oxygen.preloads.sdk.installer.contract.provider;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The installer's content provider, which the app manager calls to install, delete and query.
 */
public class ProviderContract {
  public static final String AUTHORITY = SdkConstants.INSTALLER_PACKAGE + ".installer.provider";
}
