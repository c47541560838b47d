// Stand-in for the maker's secure library: the signing certificates an app is expected to have.
package com.facebook.secure.trustboundary;

import java.util.List;

/** The certificates an app is expected to be signed with. */
public class ExpectedAppIdentity {

  private final List<Certificate> certificates;

  public ExpectedAppIdentity(List<Certificate> certificates) {
    this.certificates = certificates;
  }

  public List<Certificate> getCertificates() {
    return certificates;
  }

  /** One expected certificate, as its encoded bytes. */
  public static class Certificate {

    private final byte[] bytes;

    public Certificate(byte[] bytes) {
      this.bytes = bytes;
    }

    public byte[] getBytes() {
      return bytes;
    }
  }
}
