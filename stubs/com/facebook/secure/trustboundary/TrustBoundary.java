// Stand-in for the maker's secure library: a check that an app is trusted (same key, same team...).
package com.facebook.secure.trustboundary;

/** A kind of trust check; its class names the check in a TrustBoundariesException. */
public interface TrustBoundary {}
