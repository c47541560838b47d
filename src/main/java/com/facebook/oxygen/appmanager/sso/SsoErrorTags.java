/*
 * Holds the string tags under which the SSO service reports its failures, each prefixed with
 * SsoService_.
 */
package com.facebook.oxygen.appmanager.sso;

/**
 * Error categories that {@link SsoService} reports under.
 */
class SsoErrorTags {
  static final String UNKNOWN_ACTION = "SsoService_UNKNOWN_ACTION";
  static final String FAILED_TO_HANDLE = "SsoService_FAILED_ACTION";
  static final String REJECTED_LOGIN = "SsoService_NON_EMPLOYEE_AUTH";
  static final String NULL_SESSION = "SsoService_SESSION_IS_NULL";
  /**
   * ProcessCheckReceiver reports a failed session check under this tag.
   */
  static final String INVALID_SESSION = "SsoService_INVALID_STATE";
}
