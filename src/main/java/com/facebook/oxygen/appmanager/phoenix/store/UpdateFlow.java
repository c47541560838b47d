/*
 * Holds one update's release description, fixed at construction, plus two values filled in as the
 * update proceeds. The release fields are final and have getters only. downloadId and sandboxPath
 * are the only mutable state and change only through their setters. A flow read before those
 * setters run reports -1 and null.
 */
package com.facebook.oxygen.appmanager.phoenix.store;

/** The Phoenix update being processed: the release it installs and how far it got. */
public class UpdateFlow {
  private final long updateId;
  private final long createdTimestamp;
  private final String releasePackageName;
  private final int releaseVersionCode;
  private final String releaseVersionName;
  private final String releaseDownloadUrl;
  private final String releaseSignature;
  /**
   * Kept apart from releaseSignature; both are stored as given and never compared here.
   */
  private final String releaseExternalSignature;
  private final String releaseFileHash;
  /**
   * -1 means no download has been recorded yet; the setter overwrites it without checks, so -1 can
   * be set again.
   */
  private long downloadId = -1;
  /**
   * Null until setSandboxPath is called.
   */
  private String sandboxPath;

  /**
   * Takes only the release data and ids; the download id and sandbox path start unset.
   */
  public UpdateFlow(
      long updateId,
      long createdTimestamp,
      String releasePackageName,
      int releaseVersionCode,
      String releaseVersionName,
      String releaseDownloadUrl,
      String releaseSignature,
      String releaseExternalSignature,
      String releaseFileHash) {
    this.updateId = updateId;
    this.createdTimestamp = createdTimestamp;
    this.releasePackageName = releasePackageName;
    this.releaseVersionCode = releaseVersionCode;
    this.releaseVersionName = releaseVersionName;
    this.releaseDownloadUrl = releaseDownloadUrl;
    this.releaseSignature = releaseSignature;
    this.releaseExternalSignature = releaseExternalSignature;
    this.releaseFileHash = releaseFileHash;
  }

  public long getUpdateId() {
    return updateId;
  }

  public long getCreatedTimestamp() {
    return createdTimestamp;
  }

  public String getReleasePackageName() {
    return releasePackageName;
  }

  public int getReleaseVersionCode() {
    return releaseVersionCode;
  }

  public String getReleaseVersionName() {
    return releaseVersionName;
  }

  public String getReleaseDownloadUrl() {
    return releaseDownloadUrl;
  }

  public String getReleaseSignature() {
    return releaseSignature;
  }

  public String getReleaseExternalSignature() {
    return releaseExternalSignature;
  }

  public String getReleaseFileHash() {
    return releaseFileHash;
  }

  public long getDownloadId() {
    return downloadId;
  }

  /**
   * Replaces any earlier id without checking it.
   */
  public void setDownloadId(long downloadId) {
    this.downloadId = downloadId;
  }

  public String getSandboxPath() {
    return sandboxPath;
  }

  public void setSandboxPath(String sandboxPath) {
    this.sandboxPath = sandboxPath;
  }
}
