/*
 * Decides whether the device-info screen may be shown by running four checks in a fixed order and
 * reporting the outcome to a listener. Each check throws the private CheckFailed with a numeric
 * reason, so the first failing check stops the rest and runChecks passes that reason to onFailure.
 * onSuccess is called only when all four checks pass. The checks use the shared context,
 * PackageManager and feature flags, and the expected signature is chosen from SignatureState each
 * time it is needed.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.build.SignatureType;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore2;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class DeviceInfoVisibilityGate {

  public interface VisibilityListener {
    void onSuccess();
    void onFailure(int reason);
  }

  /**
   * Unchecked so that a check can abort from any depth; runChecks catches only this type, so other
   * runtime exceptions reach the caller.
   */
  private static class CheckFailed extends RuntimeException {
    private final int reason;

    public CheckFailed(int reason) {
      this.reason = reason;
    }

    public CheckFailed(Throwable cause, int reason) {
      super(cause);
      this.reason = reason;
    }
  }

  private final Context context;
  private final PackageManager packageManager;
  private final FeatureFlags flagsProvider;

  public static final DeviceInfoVisibilityGate create(
      InjectionContext _injectionContext, Object params) {
    return new DeviceInfoVisibilityGate(
        ContextProviders.getActivityContext(_injectionContext),
        SystemServiceModule.getPackageManager(_injectionContext),
        GatekeeperStore2.getInstance(_injectionContext));
  }

  public DeviceInfoVisibilityGate(
      Context context,
      PackageManager packageManager,
      FeatureFlags flagsProvider) {
    this.context = context;
    this.packageManager = packageManager;
    this.flagsProvider = flagsProvider;
  }

  /**
   * Redirect candidates in priority order: the SDK package first, then this app's package plus
   * .redirect, so a package a.b yields a.b.redirect. Subclasses may override this list.
   */
  protected List<String> getCandidatePackages() {
    return ImmutableList.of(
        SdkConstants.PACKAGE_NAME,
        context.getPackageName() + ".redirect");
  }

  public void runChecks(Activity activity, VisibilityListener listener) {
    try {
      checkActivityNotExported(activity);
      checkOwnSignature();
      checkRedirectTarget();
      checkFlagEnabled();
      listener.onSuccess();
    } catch (CheckFailed e) {
      // The warning is tagged with the listener's class.
      DebugLogger.warn(listener.getClass(), "Some warnings were detected: %d", e.reason);
      listener.onFailure(e.reason);
    }
  }

  private void checkActivityNotExported(Activity activity) {
    final Class<? extends Activity> className = activity.getClass();
    final ComponentName component = new ComponentName(context, className);
    final ActivityInfo activityInfo;
    try {
      // Flags 0 are enough because only the exported bit is read; a missing component gives reason
      // 2.
      activityInfo = packageManager.getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new CheckFailed(e, 2);
    }

    // An exported activity gives reason 1.
    if (activityInfo.exported) {
      throw new CheckFailed(1);
    }
  }

  private void checkOwnSignature() {
    // The app's own package must carry the expected signature; a mismatch gives reason 3.
    checkPackageSignature(context.getPackageName(), getExpectedSignature());
  }


  private void checkRedirectTarget() {
    final List<String> redirectTargetCandidates = getCandidatePackages();
    final Signature expectedSignature = getExpectedSignature();

    boolean found = false;
    // The first candidate that exists decides the outcome. The break ends the loop once its
    // signature matches, and a mismatch throws reason 3 out of the loop instead of trying the next
    // candidate.
    for (String packageName : redirectTargetCandidates) {
      try {
        // Does target package exist?
        packageManager.getPackageInfo(packageName, 0);

        // Check the signature
        checkPackageSignature(packageName, expectedSignature);

        found = true;
      } catch (PackageManager.NameNotFoundException e) {
        // Only an absent package moves the loop on to the next candidate.
        continue;
      }

      break;
    }

    // found is still false only when every candidate was absent or the list was empty.
    if (!found) {
      // None of the target candidates exist - cannot redirect
      throw new CheckFailed(2);
    }
  }

  private void checkFlagEnabled() {
    if (!flagsProvider.isEnabled(getFlagName())) {
      // Reason 4 when the gate flag is off.
      throw new CheckFailed(4);
    }
  }

  private void checkPackageSignature(
      String packageName, Signature expectedSignature) {
    final PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(
          packageName,
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package gives reason 2.
      throw new CheckFailed(2);
    }

    // Exactly one signer is required; a null array, zero signatures, or two or more signatures all
    // give reason 3 before any comparison.
    if (packageInfo.signatures == null ||
        packageInfo.signatures.length != 1) {
      throw new CheckFailed(3);
    }

    final Signature actualSignature = packageInfo.signatures[0];

    if (!actualSignature.equals(expectedSignature)) {
      throw new CheckFailed(3);
    }
  }

  private Signature getExpectedSignature() {
    final Signature expectedSignature;
    // Any signature type other than the three listed, including null, gives reason 3, which
    // runChecks reports the same way as a signature mismatch.
    if (SignatureState.getSignatureType() == SignatureType.NEW_SIGNATURE) {
      expectedSignature = SignatureSets.NEW_SIGNATURE;
    } else if (SignatureState.getSignatureType() == SignatureType.OLD_SIGNATURE) {
      expectedSignature = SignatureSets.OLD_SIGNATURE;
    } else if (SignatureState.getSignatureType() == SignatureType.UPDATE_ONLY_SIGNATURE) {
      expectedSignature = SignatureSets.UPDATE_ONLY_SIGNATURE;
    } else {
      throw new CheckFailed(3);
    }
    return expectedSignature;
  }

  protected String getFlagName() {
    return "appmanager_deviceinfo_enabled";
  }
}
