/*
 * Settings entry that, when tapped, opens a dialog with a plain-text LocalAPK report built at that
 * moment. The report opens with two device-wide values from the gate and the manager, followed by
 * a block for each of four fixed packages. Each block names the package, then lists four status
 * lines and ends with a blank line.
 */
package com.facebook.oxygen.appmanager.devex.ui.localapk;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.localapk.flags.LocalApkGate;
import com.facebook.bindings.BindingIds;

public class LocalApkPreference extends DialogPreference {

  /**
   * Held as providers, and get() is called at each use while a report is built.
   */
  private Provider<LocalApkManager> localApkManager;

  private Provider<LocalApkGate> offlineVerifier;

  public LocalApkPreference(Context context) {
    super(context);
    // Both providers are looked up with the context passed to this preference.
    localApkManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_MANAGER, context);
    offlineVerifier = InjectorRegistry.getProvider(BindingIds.BindingKeys.ID_PROVIDER__LOCAL_APK_GATE, context);
    setTitle("LocalAPK Status");
    setSummary("Show LocalAPK status on this device");
  }

  @Override
  protected void onClick() {
    // Title and message are set right before showDialog, so each tap shows status read at that
    // moment rather than status cached when the preference was created.
    setDialogTitle("LocalAPK Status");
    setDialogMessage(buildStatusText());
    showDialog(new Bundle());
  }

  private String buildStatusText() {
    StringBuilder sb = new StringBuilder();
    // LocalAPK Status
    sb.append("LocalApk QE Enabled: ")
        .append(offlineVerifier.get().isEnabled())
        .append("\n");
    sb.append("Offline Verification Partner: ")
        .append(localApkManager.get().isOppoPartner())
        .append("\n");
    sb.append("\n");
    appendPackageStatus("com.facebook.katana", sb);
    appendPackageStatus("com.facebook.lite", sb);
    appendPackageStatus("com.instagram.android", sb);
    appendPackageStatus("com.facebook.orca", sb);
    return sb.toString();
  }

  private void appendPackageStatus(String pkg, StringBuilder sb) {
    // Apk and Update Info status
    sb.append(pkg)
        .append("\n");
    sb.append("LocalApk File Available: ")
        .append(localApkManager.get().hasLocalApk(pkg))
        .append("\n");
    // True here means isFallback returned false for the package.
    sb.append("LocalApk Enabled: ")
        .append(!localApkManager.get().isFallback(pkg))
        .append("\n");
    sb.append("Offline Verification Signature Verified: ")
        .append(localApkManager.get().verifySignature(pkg))
        .append("\n");
    sb.append("Offline Release Info File Available: ")
        .append(localApkManager.get().hasReleaseInfo(pkg))
        .append("\n");
    sb.append("\n");
  }
}
