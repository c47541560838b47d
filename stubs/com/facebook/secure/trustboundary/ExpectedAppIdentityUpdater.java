// Stand-in for the maker's secure library: updates the expected identities used by trust checks.
package com.facebook.secure.trustboundary;

/** Updates the expected app identities; debug builds take a fresh one per builder. */
public class ExpectedAppIdentityUpdater {

  public ExpectedAppIdentityUpdater() {}
}
