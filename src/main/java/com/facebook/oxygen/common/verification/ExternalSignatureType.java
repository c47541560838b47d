/*
 * Maps each external signature type to the integer algorithm code stored in signatureAlgorithm.
 */
package com.facebook.oxygen.common.verification;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public enum ExternalSignatureType {
    @Deprecated
    NONE(AsSignatureType.UNSPECIFIED),
    OZONE(AsSignatureType.UNSPECIFIED),
    FULL(AsSignatureType.FULL),
    V2COMPAT(AsSignatureType.V2COMPAT),
    OCULUS_FULL(AsSignatureType.FULL);
    
    public final int signatureAlgorithm;

    private ExternalSignatureType(int i) {
        this.signatureAlgorithm = i;
    }

    public static class AsSignatureType {
        public static int UNSPECIFIED = -1;
        /**
         * Left at Java's default of 0, so FULL and OCULUS_FULL get 0, NONE and OZONE get -1, and
         * V2COMPAT gets 1.
         */
        public static int FULL;
        public static int V2COMPAT = 1;
    }
}
