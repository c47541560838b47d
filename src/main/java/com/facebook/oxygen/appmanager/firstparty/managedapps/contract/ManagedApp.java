package com.facebook.oxygen.appmanager.firstparty.managedapps.contract;

/** One row of the managed apps table: a package, its signature hash and its managed flags. */
public class ManagedApp {
  private final String packageName;
  private final String signatureHash;
  private final int managedFlags;

  public ManagedApp(String packageName, String signatureHash, int managedFlags) {
    this.packageName = packageName;
    this.signatureHash = signatureHash;
    this.managedFlags = managedFlags;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getSignatureHash() {
    return signatureHash;
  }

  public int getManagedFlags() {
    return managedFlags;
  }
}
