package com.facebook.oxygen.sdk.status;

import android.content.pm.PackageInfo;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Collections;
import java.util.List;

/**
 * One preload SDK found on the device: its type, the app manager and installer that make it up,
 * and what keeps it from working. The chosen SDK lists the others as alternatives.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PreloadSdkInfo {
  public enum SdkType {
    NONE,
    FACEBOOK_PRELOAD_PROGRAM,
    FACEBOOK_DEVICE_OWNER,
    TRITIUM,
    OCULUS,
  }

  public enum PackageOrigin {
    PRELOADED,
    UPDATED_PRELOAD,
    DOWNLOADED,
  }

  public enum SdkIssue {
    NO_APP_MANAGER,
    APP_MANAGER_DISABLED,
    NO_INSTALLER,
    INSTALLER_DISABLED,
    INSTALLER_CANNOT_INSTALL,
  }

  public final SdkType sdkType;
  public final boolean operational;
  public final boolean isActive;
  /** Its app manager and installer are on the device, and enabled. */
  public final boolean isInstalled;
  public final boolean isEnabled;
  public final int algorithmVersion;
  public final List<SdkIssue> issues;
  public final AppManagerInfo appManagerInfo;
  public final InstallerInfo installerInfo;
  public final PackageInfo packageInfo;
  public final List<PreloadSdkInfo> alternatives;

  public PreloadSdkInfo(
      SdkType sdkType,
      int algorithmVersion,
      List<SdkIssue> issues,
      AppManagerInfo appManagerInfo,
      InstallerInfo installerInfo,
      PackageInfo packageInfo,
      List<PreloadSdkInfo> alternatives) {
    this.sdkType = sdkType;
    this.algorithmVersion = algorithmVersion;
    this.issues = Collections.unmodifiableList(issues);
    this.operational = sdkType != SdkType.NONE && issues.isEmpty();
    this.isActive = operational;
    this.isInstalled = sdkType != SdkType.NONE
        && !issues.contains(SdkIssue.NO_APP_MANAGER) && !issues.contains(SdkIssue.NO_INSTALLER);
    this.isEnabled = !issues.contains(SdkIssue.APP_MANAGER_DISABLED)
        && !issues.contains(SdkIssue.INSTALLER_DISABLED);
    this.appManagerInfo = appManagerInfo;
    this.installerInfo = installerInfo;
    this.packageInfo = packageInfo;
    this.alternatives = Collections.unmodifiableList(alternatives);
  }

  /** True when the installer of this SDK speaks at least the given API version. */
  public boolean supportsApiVersion(int apiVersion) {
    return installerInfo != null && installerInfo.isAtLeastVersion(apiVersion);
  }
}
