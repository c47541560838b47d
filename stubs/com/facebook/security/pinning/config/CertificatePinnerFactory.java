// Stand-in for the maker's security library: certificate pinning config.
package com.facebook.security.pinning.config;

import okhttp3.CertificatePinner;

/**
 * The certificate pins for the app's HTTP client. The stand-in holds no pins: the app talks to a
 * local replacement server whose certificate cannot be pinned in advance.
 */
public class CertificatePinnerFactory {

  public static CertificatePinner create() {
    return CertificatePinner.DEFAULT;
  }
}
