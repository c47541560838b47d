/*
 * Encodes each expected certificate's bytes as unpadded, URL-safe, single-line Base64, keeping
 * certificate order; invoking the object returns that list.
 */
package com.facebook.secure.trustboundary

import android.util.Base64

internal class ExpectedAppIdentityCertificateHashesBase64(private val identity: ExpectedAppIdentity) :
    () -> List<String> {

  fun computeCertificateHashes(): List<String> {
    return identity.certificates.map {
      Base64.encodeToString(it.bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    }
  }

  override fun invoke() = computeCertificateHashes()
}
