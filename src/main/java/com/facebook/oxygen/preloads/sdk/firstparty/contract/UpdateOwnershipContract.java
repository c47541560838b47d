package com.facebook.oxygen.preloads.sdk.firstparty.contract;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's provider that answers which installer owns an app's updates.
 */
public class UpdateOwnershipContract {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".updateownership";
}
