package com.facebook.oxygen.appmanager.build;

/**
 * The signature types that can be detected for this build of AppManager: the old
 * signature, the new signature, the update-only signature, or an unknown one.
 */

public enum SignatureType {
  OLD_SIGNATURE,
  NEW_SIGNATURE,
  UPDATE_ONLY_SIGNATURE,
  /**
   * Set when the package has no signatures, has several, or has one that matches none of the known
   * sets.
   */
  UNKNOWN_SIGNATURE,
}
