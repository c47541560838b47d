/*
 * Serializable holder for one module of a release: a name, a revision code, a download URL, a file
 * hash and external signatures, each stored as passed with no null checks.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

public class ReleaseModuleInfo
  implements Serializable
{
  public final String name;
  public final String fileDownloadUrl;
  public final String fileHash;
  public final int revisionCode;
  public final ImmutableList<String> externalSignatures;

  /**
   * The constructor takes revisionCode second, ahead of the URL and hash, which differs from the
   * field order.
   */
  public ReleaseModuleInfo(String name, int revisionCode, String fileDownloadUrl, String fileHash, ImmutableList<String> externalSignatures)
  {
    this.name = name;
    this.fileDownloadUrl = fileDownloadUrl;
    this.fileHash = fileHash;
    this.revisionCode = revisionCode;
    this.externalSignatures = externalSignatures;
  }

  public String toString()
  {
    // The log line omits the external signatures.
    return MoreObjects.toStringHelper("ReleaseModuleInfo").add("name", this.name).add("revisionCode", this.revisionCode).add("downloadUrl", this.fileDownloadUrl).add("fileHash", this.fileHash).toString();
  }
}
