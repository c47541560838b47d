/*
 * Reads and writes the installer's restriction settings through its restrictions content provider.
 * Each call acquires an unstable provider client for the contract authority, does one query or
 * update, and releases the client in finally. A missing provider yields an absent result or false
 * instead of an exception. Restrictions travel as rows with a type string and an is_allowed
 * integer, and are read into a map from type to boolean.
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.installer.contract.RestrictionsContract;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a client for the installer restricted mode APIs.
 */
public class InstallerRestrictedModeClient {
  /**
   * Built once from the contract authority; used as the query and update URI and in log messages.
   */
  private static final Uri contentUri =
      Uri.parse("content://" + RestrictionsContract.AUTHORITY);
  private final Provider<ContentResolver> contentResolver;
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext __injectionContext;

  public static final InstallerRestrictedModeClient create(InjectionContext injectorLike, Object ignored) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new InstallerRestrictedModeClient(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallerRestrictedModeClient(InjectionContext injectorLike) {
    this.contentResolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, __injectionContext);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, __injectionContext);
    this.__injectionContext = new InjectionContext(0, injectorLike);
  }

  /**
   * Gets the set of restrictions from Installer that are currently active.
   *
   * @return Optional map of restrictionType -> isAllowed
   */
  public Optional<Map<String, Boolean>> queryRestrictions() {
    // The acquired client is null when no provider is registered for the authority.
    final ContentProviderClient contentProviderClient =
        contentResolver.get().acquireUnstableContentProviderClient(RestrictionsContract.AUTHORITY);

    if (contentProviderClient == null) {
      DebugLogger.info(
          "InstallerRestrictedMode",
          "Content provider not available: %s",
          new Object[]{contentUri});
      return Optional.absent();
    }

    Cursor cursor = null;
    try {
      // The inner try handles RemoteException. The outer finally closes the cursor and releases
      // the client on every return path, including the early returns for a null or empty cursor.
      try {
        cursor =
            contentProviderClient.query(contentUri, null, null, null, null);
        if (cursor == null) {
          DebugLogger.info(
              "InstallerRestrictedMode",
              "%s: null cursor",
              new Object[]{contentUri});
          errorReporter.get().logWarning(
              "InstallerRestrictedMode_NULL_CURSOR", "Null cursor.");
          return Optional.absent();
        }

        // An empty cursor is reported as absent rather than as an empty map, so callers can tell
        // "no answer" from "no restrictions".
        if (!cursor.moveToFirst()) {
          DebugLogger.info(
              "InstallerRestrictedMode",
              "%s: empty cursor",
              new Object[]{contentUri});
          errorReporter.get().logWarning(
              "InstallerRestrictedMode_EMPTY_CURSOR", "Empty cursor.");
          return Optional.absent();
        }

        return Optional.of(readRestrictions(cursor));
      } catch (RemoteException e) {
        errorReporter.get().logError(
            "InstallerRestrictedMode_REMOTE_FAILURE", e);
      }

      return Optional.absent();
    } finally {
      if (cursor != null) {
        cursor.close();
      }

      contentProviderClient.release();
    }
  }

  private Map<String, Boolean> readRestrictions(final Cursor cursor) {
    final Map<String, Boolean> state = new HashMap<>();

    final int typePos = cursor.getColumnIndex("type");
    final int allowedPos = cursor.getColumnIndex("is_allowed");

    // Each row becomes one entry, and any non-zero is_allowed counts as allowed. A repeated type
    // keeps the value of its last row, so rows (first_party, 1) then (first_party, 0) give
    // {first_party=false}.
    if (cursor.moveToFirst()) {
      do {
        state.put(
            cursor.getString(typePos),
            cursor.getInt(allowedPos) != 0);
      } while (cursor.moveToNext());
    }

    return state;
  }

  /**
   * Request the given change to the restricted mode configuration in Installer
   *
   * @param edit the type of change to make
   * @param enabled whether the restriction is on (isAllowed=false) or off (isAllowed=true)
   * @return whether the change was successful
   */
  public boolean setRestriction(final String edit, final boolean enabled) {
    final ContentProviderClient contentProviderClient =
        contentResolver.get().acquireUnstableContentProviderClient(RestrictionsContract.AUTHORITY);

    if (contentProviderClient == null) {
      DebugLogger.info(
          "InstallerRestrictedMode",
          "Content provider not available: %s",
          new Object[]{contentUri});
      return false;
    }

    try {
      final ContentValues values = new ContentValues();
      values.put("type", edit);
      // The boolean is stored as 1 or 0 in is_allowed: enabled true writes 1.
      values.put("is_allowed", enabled ? 1 : 0);

      // Any non-negative row count counts as success, so an update that changes zero rows still
      // returns true. Only a RemoteException or a missing provider gives false.
      return contentProviderClient.update(
          contentUri,
          values,
          null,
          null
      ) >= 0;
    } catch (RemoteException e) {
      errorReporter.get().logError(
          "InstallerRestrictedMode_REMOTE_FAILURE", e);
    } finally {
      contentProviderClient.release();
    }

    return false;
  }

  /**
   * Notify installer that we expect it to allow first-party apps
   *
   * @return whether the change was successful or not
   */
  public boolean allowFirstParty() {
    // Sends type first_party with is_allowed 1.
    return setRestriction("first_party", true);
  }
}
