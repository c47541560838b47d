package com.facebook.oxygen.appmanager.update.blacklist.info;

/**
 * A wrapper for the information about a specific blacklisted package and version.
 */
public class BlacklistEntry {

  /**
   * Storage identifies an entry by packageName plus versionCode. Author and comment are null when
   * the stored columns are NULL.
   */
  public final String packageName;
  public final int versionCode;
  public final BlacklistReason reason;
  public final String author;
  public final String comment;

  public BlacklistEntry(
      String packageName,
      int versionCode,
      BlacklistReason reason,
      String author,
      String comment) {
    this.packageName = packageName;
    this.versionCode = versionCode;
    this.reason = reason;
    this.author = author;
    this.comment = comment;
  }
}
