/*
 * Kinds of signature a build can be classified as.
 */
package com.facebook.oxygen.common.security.build;

public enum SignatureType {
    OLD_SIGNATURE,
    NEW_SIGNATURE,
    UPDATE_ONLY_SIGNATURE,
    UNKNOWN_SIGNATURE
}
