package com.facebook.oxygen.preloads.sdk.firstparty.xapp_qe;

import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * The app manager's cross-app QE provider: a parameter is read at
 * content://AUTHORITY/qe_parameter_identifier_arg/NAME/should_log_exposure_arg/true|false.
 */
public class XAppQeContract {
  public static final String AUTHORITY = SdkConstants.BASE_AUTHORITY + ".firstparty.xapp_qe";
}
