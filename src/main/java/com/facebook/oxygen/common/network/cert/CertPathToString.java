/*
 * Adapts a CertPathValidatorException into a Guava Function that yields the text of its
 * certificate path.
 */
package com.facebook.oxygen.common.network.cert;

import com.google.common.base.Function;

import java.security.cert.CertPathValidatorException;

public class CertPathToString implements Function {
    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        return certPathToString((CertPathValidatorException) obj);
    }

    public String certPathToString(CertPathValidatorException certPathValidatorException) {
        // A null exception gives the text "null" rather than throwing.
        return certPathValidatorException == null ? "null" : certPathValidatorException.getCertPath().toString();
    }
}
