/*
 * Numbers the ways a pending user action on an update ownership request can be handled. asInt and
 * fromInt convert between each constant and its stable integer id.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;

/**
 * Defines how a pending user action of an update ownership request is handled.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public enum PendingUserActionHandlingType {
  UNKNOWN(0),

  FAIL_REQUEST(1),

  FIRE_NOTIFICATION(2),

  RETURN_PENDING_INTENT(3);

  private static final String TAG = "PendingUserActionHandlingType";

  private final int mTypeId;

  PendingUserActionHandlingType(int typeId) {
    mTypeId = typeId;
  }

  public int asInt() {
    return mTypeId;
  }

  /**
   * Linear scan over the constants; an id with no match, such as 7, is logged and mapped to
   * UNKNOWN, the same result as id 0.
   */
  public static PendingUserActionHandlingType fromInt(int typeId) {
    for (PendingUserActionHandlingType value : PendingUserActionHandlingType.values()) {
      if (value.mTypeId == typeId) {
        return value;
      }
    }
    DebugLogger.debug(TAG, "Update Ownership handling type: %d", typeId);
    return UNKNOWN;
  }
}
