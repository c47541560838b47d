// Stand-in for the maker's secure library: the identity (package and signing hashes) of an app.
package com.facebook.secure.trustedapp;

import java.util.List;

/** An app as seen by a trust check: its package name and the hashes of its signing certificates. */
public class AppIdentity {

  private final String packageName;
  private final List<String> certificateHashes;

  public AppIdentity(String packageName, List<String> certificateHashes) {
    this.packageName = packageName;
    this.certificateHashes = certificateHashes;
  }

  @Override
  public String toString() {
    return packageName + " " + certificateHashes;
  }
}
