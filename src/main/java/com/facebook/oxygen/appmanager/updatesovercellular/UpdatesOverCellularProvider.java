/*
 * Answers a single call() request by reporting, for the calling app's own package, the newest
 * app-scoped update version held in the update store and whether that app's first-party settings
 * allow updates over cellular. callUnchecked first refuses service in restricted mode, then
 * resolves the caller to exactly one verified package through the caller verifier, then builds the
 * result bundle from the update store and the settings. Any failure along that path is returned
 * inside the bundle instead of being thrown across IPC. The other content provider entry points
 * are not served and throw.
 */
package com.facebook.oxygen.appmanager.updatesovercellular;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.CallerVerifier;
import com.facebook.oxygen.common.verification.SignatureVerifier;
import com.facebook.oxygen.preloads.sdk.firstparty.contract.ProviderContracts;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.sdk.ipcexception.IpcExceptionHandler;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Tells a trusted caller the latest version available for its package and whether updates over
 * cellular are allowed by the user.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdatesOverCellularProvider extends AbstractContentProvider {
  /**
   * Bundle key for the boolean cellular preference; buildResult writes it whenever
   * isPreferenceAllowed returns a value, which with the shown logic is every successful call.
   */
  private static final String GET_UPDATES_OVER_CELLULAR_STATE_RESULT_KEY = "is_preference_allowed_by_user";
  /**
   * Bundle key for the newest release version name, left out when no matching update exists or its
   * name is null or empty.
   */
  private static final String LATEST_VERSION_AVAILABLE_KEY = "latest_version_available";
  private static final String URI_LATEST_VERSION_ENDPOINT = "updates";

  private static final int URI_LATEST_VERSION_MATCHER = 1;

  private final Provider<CallerVerifier> callerVerifier =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CALLER_VERIFIER);
  private final Provider<IpcExceptionHandler> ipcExceptionHelper =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.IPC_EXCEPTION_HANDLER);
  private final Provider<RestrictedModeController> restrictedModeController =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER);

  private final Provider<UpdateInfoStore> updateInfoStore =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE);

  private UriMatcher uriMatcher;

  @Override
  protected void onInitialize() {
    super.onInitialize();

    // Maps the "updates" path under the provider's authority to code 1; anything else matches
    // NO_MATCH.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(
        ProviderContracts.UPDATES_OVER_CELLULAR.authority.get(),
        URI_LATEST_VERSION_ENDPOINT,
        URI_LATEST_VERSION_MATCHER
    );
  }

  @Override
  protected boolean isCallerAllowed() {
    // Admits every caller at this point and only prepares the verifier; the identity checks run
    // per call in getCallerPackage.
    callerVerifier.get().prepare();
    return true;
  }


  @SuppressLint("CatchGeneralException")
  @Override
  protected Bundle callUnchecked(String method, @Nullable String arg, @Nullable Bundle extras){
    try {
      // The restricted-mode check runs before caller resolution, so in restricted mode a caller
      // gets the UnsupportedOperationException rather than a SecurityException. method, arg and
      // extras are ignored, so every call gets the same result shape.
      ensureNotRestricted();
      return buildResult(getCallerPackage());

    } catch (Exception e) {
      // Any exception, including the SecurityException from the caller checks, is packed under the
      // "exception" key so the caller receives it as data instead of the call throwing.
      Bundle out = new Bundle();
      out.putBundle(
          "exception", ipcExceptionHelper.get().toBundle(e));
      return out;
    }
  }

  private Bundle buildResult(String packageName) {
    Bundle result = new Bundle();
    String latestVersion = getLatestVersion(packageName);
    if (!StringUtils.isNullOrEmpty((CharSequence) latestVersion)) {
      result.putString(LATEST_VERSION_AVAILABLE_KEY, latestVersion);
    }

    Boolean preferenceValue = isPreferenceAllowed(packageName);
    if(preferenceValue != null)
      result.putBoolean(GET_UPDATES_OVER_CELLULAR_STATE_RESULT_KEY, preferenceValue);
    return result;
  }

  private String getLatestVersion(String packageName) {
    List<UpdateInfo> updateInfo = updateInfoStore.get().filter(packageFilter(packageName));
    // Collections.max throws NoSuchElementException on an empty collection, so an empty match list
    // returns null early.
    if(updateInfo.isEmpty())
      return null;
    // Picks the entry with the largest update id; for ids 5, 12 and 9 it returns the entry with id
    // 12. Comparing the longs explicitly avoids the overflow that a subtraction-based comparator
    // would hit.
    UpdateInfo latestVersionUpdateInfo =  Collections.max(updateInfo, (u1, u2) -> {
      long u1Id = u1.getUpdateId();
      long u2Id = u2.getUpdateId();
      if( u1Id < u2Id)
        return -1;
      else if(u1Id == u2Id)
        return 0;
      else
        return 1;
    });

    if(latestVersionUpdateInfo == null)
      return null;
    return latestVersionUpdateInfo.getSnapshot().getReleaseVersionName("");
  }
  /**
   * Loads the app's first-party settings through the content resolver; when nothing loads, the
   * preference is reported as not allowed.
   */
  private Boolean isPreferenceAllowed(String packageName){
    FirstPartySettings settings =
        FirstPartySettings.load(getContext().getContentResolver(), packageName);

    if(settings != null)
      return settings.isUpdatesOverCellularAllowed();
    return false;
  }

  /**
   * Requires a verified result naming exactly one package; a result with zero or two package names
   * is rejected, since the lookups that follow are keyed by a single package name.
   */
  private String getCallerPackage() {
    SignatureVerifier.CallerInfo verificationResult = callerVerifier.get().getCallerInfo();
    if (verificationResult == null) {
      throw new SecurityException("No trusted caller");
    }
    if (!verificationResult.verified) {
      throw new SecurityException("Caller not trusted");
    }
    if (verificationResult.packageNames.size() != 1) {
      throw new SecurityException("No unique package name for caller");
    }

    return verificationResult.packageNames.iterator().next();
  }

  private void ensureNotRestricted() {
    if (restrictedModeController.get().isRestricted()) {
      throw new UnsupportedOperationException(
          "UpdateOwnershipProvider is not supported during restricted mode");
    }
  }

  /**
   * Keeps non-null updates for exactly this package whose snapshot scope is Scope.APP; the package
   * match uses equals, so names must match exactly, including case.
   */
  static Predicate<UpdateInfo> packageFilter(String packageName) {
    return
        update -> update != null
            && update.getPackageName().equals(packageName)
            && update.getSnapshot().getScope(UpdateInfoContract.Scope.APP) == UpdateInfoContract.Scope.APP;
  }

  @SuppressLint("CatchGeneralException")
  @Override
  protected ParcelFileDescriptor openFileUnchecked(Uri uri, String s) {
    // Only call() is served; file, type, query, insert, update and delete all throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  protected int deleteInternal(Uri uri, String s, String[] strings) {
    throw new UnsupportedOperationException();
  }

  @Override
  @Nullable
  protected String getTypeInternal(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues contentValues) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      Uri uri, String[] strings, @Nullable String s, String[] strings1, @Nullable String s1) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int updateInternal(Uri uri, ContentValues contentValues, String s, String[] strings) {
    throw new UnsupportedOperationException();
  }
}
