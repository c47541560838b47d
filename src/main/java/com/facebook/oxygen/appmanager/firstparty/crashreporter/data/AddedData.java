package com.facebook.oxygen.appmanager.firstparty.crashreporter.data;

/**
 * One row of the crashreporter table: the ASL session id a verified caller saved for one of its
 * processes, and when it expires (epoch milliseconds).
 */
public class AddedData {
  public final String packageName;
  public final String packageSignature;
  public final String processName;
  public final String aslSessionId;
  public final long expirationMillis;

  public AddedData(
      String packageName,
      String packageSignature,
      String processName,
      String aslSessionId,
      long expirationMillis) {
    this.packageName = packageName;
    this.packageSignature = packageSignature;
    this.processName = processName;
    this.aslSessionId = aslSessionId;
    this.expirationMillis = expirationMillis;
  }
}
