// Stand-in for the maker's secure library: the outcome of one trust boundary check.
package com.facebook.secure.trustboundary;

/** The outcome of a TrustBoundary check, with a message saying why it failed. */
public class TrustBoundaryResult {

  private final String message;

  public TrustBoundaryResult(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
