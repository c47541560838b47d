/*
 * Answers content-provider call() requests in which a verified app asks whether its updates need
 * an ownership change and can start preparing that change. onInitialize registers one URI and
 * prepares the caller verifier. isCallerAllowed admits every call, so callUnchecked resolves the
 * caller's single verified package name itself before dispatching on the method name. The three
 * methods build Bundles of booleans and strings from OwnershipManager through checkOwnership and
 * generateOwnershipIntent. Every failure, including restricted mode, an untrusted caller or an
 * unknown method, is returned in the Bundle under "exception" instead of being thrown.
 */
package com.facebook.oxygen.appmanager.updateownership;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.CallerVerifier;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.preloads.sdk.firstparty.contract.UpdateOwnershipContract;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.facebook.preloads.platform.common.bumps.BumpTracker;
import com.facebook.bindings.BindingIds;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateOwnershipProvider extends AbstractContentProvider {

  private UriMatcher uriMatcher;

  private final Lazy<CallerVerifier> callerVerifier = InjectorRegistry.getLazy(BindingIds.BindingKeys.CALLER_VERIFIER);

  private final Lazy<OwnershipManager> ownershipManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.OWNERSHIP_MANAGER, this);

  private final Lazy<IpcExceptionHandler> ipcExceptionFactory =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER);

  private final Lazy<RestrictedModeController> restrictedModeChecker =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER);

  private final Lazy<BumpTracker> eventLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.BUMP_TRACKER);

  @Override
  protected void onInitialize() {
    super.onInitialize();

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Only the path "ownership" is registered, with match code 1.
    uriMatcher.addURI(UpdateOwnershipContract.AUTHORITY, "ownership", 1);
    doOnCreate();
  }

  /** Callers from other apps are checked in callUnchecked. */
  @Override
  protected boolean isCallerAllowed() {
    // Always true after preparing the verifier; the real caller check is getCallerPackageName, run
    // on every call.
    return doOnCreate();
  }

  private boolean doOnCreate() {
    callerVerifier.get().prepare();
    return true;
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public Bundle callUnchecked(String method, String arg, Bundle extras) {
    // We verify the caller early, so we don't have to do it in each case
    try {
      // Restricted mode is checked before the event bump and before caller verification, so it
      // rejects calls from any caller. Calls that later fail verification are still counted by the
      // bump.
      ensureNotRestricted();
      eventLogger.get().bump("/update_ownership_provider/docall");
      String starterPackageName = getCallerPackageName();
      switch (method) {
        case "check_ownership":
          return checkOwnership(starterPackageName);
        case "generate_update_ownership_intent":
          return generateOwnershipIntent(starterPackageName);
        case "check_and_generate_update_ownership_intent_if_needed":
          return checkAndGenerateOwnershipIntent(starterPackageName);
        default:
          throw new IllegalArgumentException("Call for method '" + method + "' is not supported");
      }
    } catch (Exception e) {
      Bundle returnBundle = new Bundle();
      Bundle exceptionBundle = ipcExceptionFactory.get().toBundle(e);
      returnBundle.putBundle("exception", exceptionBundle);
      return returnBundle;
    }
  }

  /**
   * For example, needed true and release flow not ready generates the intent; a ready release flow
   * returns only the check result. putAll overwrites "update_ownership_needed" with the value
   * generateOwnershipIntent recomputes.
   */
  private Bundle checkAndGenerateOwnershipIntent(String starterPackageName) {
    Bundle result = checkOwnership(starterPackageName);
    if (result.getBoolean("update_ownership_needed")
        && !result.getBoolean("update_ownership_release_flow_ready")) {
      Bundle updateOwnershipIntentBundle = generateOwnershipIntent(starterPackageName);
      result.putAll(updateOwnershipIntentBundle);
    }
    return result;
  }

  private Bundle generateOwnershipIntent(String starterPackageName) {
    eventLogger.get().bump("/update_ownership_provider/update_ownership_intent");
    String ownerPackageName = ownershipManager.get().getUpdateOwnerPackageName(starterPackageName);
    Bundle result = new Bundle();
    result.putBoolean("update_ownership_needed", ownershipManager.get().isUpdateOwnershipNeeded(ownerPackageName));

    // Preparation starts for the calling package, not for the owner package looked up above.
    result.putBoolean("update_ownership_preparation_started", ownershipManager.get().startUpdateOwnershipPreparation(starterPackageName));
    return result;
  }

  /**
   * The caller must be verified and map to exactly one package; a caller listing two package names
   * is rejected like an unverified one, and callUnchecked returns the SecurityException as its
   * exception Bundle.
   */
  private String getCallerPackageName() {
    SignatureVerifier.CallerInfo callerVerificationResult = callerVerifier.get().getCallerInfo();
    if (callerVerificationResult == null) {
      throw new SecurityException("No trusted caller");
    } else if (!callerVerificationResult.verified) {
      throw new SecurityException("Caller not trusted");
    } else if (callerVerificationResult.packageNames.size() != 1) {
      throw new SecurityException("No unique package name for caller");
    }
    return callerVerificationResult.packageNames.iterator().next();
  }

  private Bundle checkOwnership(String starterPackageName) {
    eventLogger.get().bump("/update_ownership_provider/check_ownership");
    String ownerPackageName = ownershipManager.get().getUpdateOwnerPackageName(starterPackageName);
    Bundle result = new Bundle();

    boolean needUpdateOwnership = ownershipManager.get().isUpdateOwnershipNeeded(ownerPackageName);

    // Whether any package owns the app updates.
    result.putBoolean(
        "are_app_updates_owned", ownerPackageName != null);
    result.putString(
        "app_update_owner_package_name", ownerPackageName);
    result.putBoolean("update_ownership_needed", needUpdateOwnership);
    eventLogger.get().bump(
        needUpdateOwnership ? "/update_ownership_provider/needs_update_ownership" :
            "/update_ownership_provider/not_need_update_ownership");

    // The release-flow keys are written only when ownership is needed; otherwise Bundle.getBoolean
    // on them returns its default of false, as checkAndGenerateOwnershipIntent relies on.
    if (needUpdateOwnership) {
      // Check whether a ready update exists for the caller.
      UpdateInfo updateInfoReady = ownershipManager.get().getReadyUpdateInfo(starterPackageName);
      result.putBoolean("update_ownership_release_flow_ready", updateInfoReady != null);
      eventLogger.get().bump(updateInfoReady != null ? "/update_ownership_provider/release_flow_ready" :
          "/update_ownership_provider/release_flow_not_ready");
      if (updateInfoReady != null) {
        // The pending-intent string is read from the ready update's snapshot and is null when the
        // snapshot lacks it.
        result.putString("update_ownership_pending_intent", updateInfoReady.getSnapshot().getString("update_ownership_pending_intent", null));
      }
    }
    return result;
  }

  private void ensureNotRestricted() {
    if (restrictedModeChecker.get().isRestricted()) {
      throw new UnsupportedOperationException(
          "UpdateOwnershipProvider is not supported during restricted mode");
    }
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public ParcelFileDescriptor openFileUnchecked(Uri uri, String arg1) {
    // Only call() is served; this and every file and data operation below throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues cv) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
