/*
 * Record of a finished update: the package, version, signature, timestamps, download, sandbox file
 * and result. Every field is public and final, set once by the constructor.
 */
package com.facebook.oxygen.appmanager.phoenix.store;

/** The outcome of the last finished Phoenix update. */
public class PreviousAttempt {
  public final long id;
  public final String packageName;
  public final int versionCode;
  public final String versionName;
  public final String signature;
  public final long createdAt;
  public final long completedAt;
  public final long downloadId;
  public final String sandboxApk;
  /**
   * Stored as given; nothing here checks it against failedCategory or failedDescription.
   */
  public final boolean success;
  public final String failedCategory;
  public final String failedDescription;

  /**
   * Takes every field in declaration order without checks. Several neighbouring arguments share a
   * type, such as the two timestamps and the two failure strings, so a swapped pair still
   * compiles.
   */
  public PreviousAttempt(
      long id,
      String packageName,
      int versionCode,
      String versionName,
      String signature,
      long createdAt,
      long completedAt,
      long downloadId,
      String sandboxApk,
      boolean success,
      String failedCategory,
      String failedDescription) {
    this.id = id;
    this.packageName = packageName;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.signature = signature;
    this.createdAt = createdAt;
    this.completedAt = completedAt;
    this.downloadId = downloadId;
    this.sandboxApk = sandboxApk;
    this.success = success;
    this.failedCategory = failedCategory;
    this.failedDescription = failedDescription;
  }
}
