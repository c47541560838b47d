package com.facebook.oxygen.preloads.sdk.firstparty.contract;

import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/** The app manager's providers that first-party apps call, by their authorities. */
public enum ProviderContracts {
  /** query "updates": the latest version and the cellular-update consent of the caller. */
  UPDATES_OVER_CELLULAR(SdkConstants.BASE_AUTHORITY + ".updatesovercellular");

  public final Supplier<String> authority;

  ProviderContracts(String authority) {
    this.authority = Suppliers.ofInstance(authority);
  }
}
