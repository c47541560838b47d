/*
 * Immutable, serializable description of one release of a package. It covers identity and version,
 * signatures, permissions, download locations, hashes and sizes for the plain and compressed file,
 * network and client-action settings, modules, channel data, ABIs and rule overrides. The single
 * constructor assigns every field once, rejects null for the fields it checks and copies the two
 * sets into Guava immutable sets, while lists and maps are stored as given. toString produces a
 * short log line covering a subset of the fields.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.controlrules.rule.AbstractUpdateControlRule;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

public class ReleaseInfo
  implements Serializable
{
  public final String packageName;
  public final String applicationName;
  public final int versionCode;
  public final String versionName;
  public final int targetSdk;
  public final String signature;
  public final String fileDownloadUrl;
  public final String fileHash;
  public final long fileSize;
  public final String ozoneSignature;
  public final String compressedDownloadUrl;
  public final String compressedFileHash;
  public final long compressedFileSize;
  public final String compressedAlgorithm;
  public final String applicationIconUrl;
  public final String fileName;
  public final String fileMimeType;
  public final ImmutableSet<String> permissions;
  public final ImmutableList<String> externalSignatures;
  public final ProtocolConstants.DownloadNetworks allowedNetworks;
  public final boolean isFree;
  public final boolean safeMode;
  public final ProtocolConstants.ClientAction clientAction;
  public final ImmutableList<ReleaseModuleInfo> modules;
  public final long channelPublishDate;
  public final String releaseChannel;
  public final ImmutableSet<String> buildAbis;
  public final int buildMinSdk;
  public final ImmutableMap<String, String> oxygenManifestMetadata;
  public final ImmutableList<AbstractUpdateControlRule> updateControlRulesOverride;

  /**
   * Argument order differs from field order: applicationName comes before packageName, and
   * ozoneSignature follows signature. Because many arguments are Strings, a positional mix-up
   * compiles without error.
   */
  public ReleaseInfo(String applicationName, String packageName, int versionCode, String versionName, int targetSdk, String signature, String ozoneSignature, ImmutableList<String> externalSignatures, Set<String> permissions, String fileDownloadUrl, String fileHash, long fileSize, String fileName, String mimeType, ImmutableList<ReleaseModuleInfo> modules, boolean isFree, String compressedDownloadUrl, long compressedFileSize, String compressedAlgorithm, String compressedFileHash, boolean safeMode, ProtocolConstants.DownloadNetworks allowedNetworks, ProtocolConstants.ClientAction clientAction, String applicationIconUrl, Set<String> buildAbis, int buildMinSdk, long channelPublishDate, String releaseChannel, ImmutableMap<String,String> oxygenManifestMetadata, ImmutableList<AbstractUpdateControlRule> updateControlRulesOverride)
  {
    this.applicationName = applicationName;
    // The constructor checks packageName, versionName, signature, fileName, mimeType,
    // allowedNetworks and clientAction with checkNotNull, so a null in any of them throws
    // NullPointerException and no object is built.
    this.packageName = Preconditions.checkNotNull(packageName);
    this.versionCode = versionCode;
    this.versionName = Preconditions.checkNotNull(versionName);
    this.targetSdk = targetSdk;
    this.safeMode = safeMode;
    this.signature = Preconditions.checkNotNull(signature);
    this.ozoneSignature = ozoneSignature;
    // copyOf takes a snapshot, so later changes to the caller's set are not seen here. A null
    // permissions set, or a null element in it, throws NullPointerException.
    this.permissions = ImmutableSet.copyOf(permissions);
    this.externalSignatures = externalSignatures;
    this.modules = modules;
    this.fileDownloadUrl = fileDownloadUrl;
    this.fileHash = fileHash;
    this.fileSize = fileSize;
    this.fileName = Preconditions.checkNotNull(fileName);
    this.fileMimeType = Preconditions.checkNotNull(mimeType);
    this.applicationIconUrl = applicationIconUrl;
    this.isFree = isFree;
    this.compressedDownloadUrl = compressedDownloadUrl;
    this.compressedFileSize = compressedFileSize;
    this.compressedAlgorithm = compressedAlgorithm;
    this.compressedFileHash = compressedFileHash;
    this.allowedNetworks = Preconditions.checkNotNull(allowedNetworks);
    this.clientAction = Preconditions.checkNotNull(clientAction);
    this.channelPublishDate = channelPublishDate;
    this.releaseChannel = releaseChannel;
    // Unlike permissions, a null ABI set is kept as null rather than rejected, so readers of
    // buildAbis must allow for null.
    this.buildAbis = (buildAbis == null ? null : ImmutableSet.copyOf(buildAbis));
    this.buildMinSdk = buildMinSdk;
    this.oxygenManifestMetadata = oxygenManifestMetadata;
    this.updateControlRulesOverride = updateControlRulesOverride;
  }

  public String toString()
  {
    // Logs the number of permissions rather than their names, and labels fileDownloadUrl as "uri"
    // and buildMinSdk as "minSdk". It leaves out the hashes, file name, MIME type, ozone and
    // external signatures, modules, publish date, manifest metadata and rule overrides.
    return MoreObjects.toStringHelper(getClass()).add("applicationName", this.applicationName).add("packageName", this.packageName).add("versionCode", this.versionCode).add("versionName", this.versionName).add("targetSdk", this.targetSdk).add("minSdk", this.buildMinSdk).add("signature", this.signature).add("permissions", this.permissions.size()).add("uri", this.fileDownloadUrl).add("fileSize", this.fileSize).add("isFree", this.isFree).add("compressedDownloadUrl", this.compressedDownloadUrl).add("compressedFileSize", this.compressedFileSize).add("compressedAlgorithm", this.compressedAlgorithm).add("safeMode", this.safeMode).add("network", this.allowedNetworks).add("action", this.clientAction).add("applicationIconUrl", this.applicationIconUrl).add("releaseChannel", this.releaseChannel).add("abis", this.buildAbis).toString();
  }
}
