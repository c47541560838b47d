package com.facebook.oxygen.sdk.app.installapi.contract.common;

/**
 * What kind of failure an install API call reports to its caller.
 */
public enum ErrorType {
  INTERNAL_UNRECOVERABLE,
}
