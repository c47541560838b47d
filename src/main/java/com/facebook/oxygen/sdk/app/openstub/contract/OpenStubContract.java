package com.facebook.oxygen.sdk.app.openstub.contract;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's open-stub provider, which stub apps call for release info and installs.
 */
public class OpenStubContract {
  public static final String PROVIDER = SdkConstants.BASE_AUTHORITY + ".openstub";
}
