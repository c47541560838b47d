/*
 * Read-mostly content provider that answers two URIs under SettingsContract.AUTHORITY: one holds
 * the third-party auto-update switch and the other lists the managed third-party packages.
 * UriMatcher codes from onInitialize route both queryInternal and updateInternal, and any other
 * URI is reported to the error logger before an IllegalArgumentException is thrown. Reads and
 * writes go through the lazily resolved ThirdPartySettingsStore, and the package list comes from
 * ThirdPartyFilter. Delete and insert are not supported.
 */
package com.facebook.oxygen.appmanager.thirdparty.settings;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectVerifier;
import com.facebook.oxygen.appmanager.thirdparty.verification.ThirdPartyFilter;
import com.facebook.oxygen.common.provider.AbstractContentProvider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.provider.settings.SettingsContract;

import java.util.List;

/** Content provider exposing third-party update settings and managed apps */
public class ThirdPartySettingsProvider extends AbstractContentProvider {

  /**
   * Dependencies are lazy providers, so each one is resolved only on its first get() call, not
   * when the provider is constructed.
   */
  private final Provider<ErrorLogger> errorReporter =
          InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);
  private final Provider<ThirdPartySettingsStore> settingsStore =
          InjectorRegistry.getLazy(BindingIds.BindingKeys.THIRD_PARTY_SETTINGS_STORE_ID, this);
  private final Provider<NekoDirectVerifier> nekoDirect =
          InjectorRegistry.getLazy(BindingIds.BindingKeys.NEKO_DIRECT_VERIFIER_ID, this);
  private final Provider<ThirdPartyFilter> packageLister =
          InjectorRegistry.getLazy(BindingIds.BindingKeys.THIRD_PARTY_FILTER_ID, this);

  private UriMatcher uriMatcher;

  @Override
  protected void onInitialize() {
    super.onInitialize();

    // The matcher is built here, and queryInternal and updateInternal rely on it existing, so it
    // must run before either. Code 1 maps the auto-updates path and code 2 maps the managed-apps
    // path.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(
        SettingsContract.AUTHORITY,
        "auto_updates_enabled",
        1);

    uriMatcher.addURI(
            SettingsContract.AUTHORITY,
            "managed_apps",
            2);
  }

  @Override
  protected boolean isCallerAllowed() {
    // This method never returns false, so a caller can only be refused if verify() throws.
    nekoDirect.get().verify();
    return true;
  }

  @Override
  protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Uri insertInternal(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Cursor queryInternal(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    DebugLogger.debug("ThirdPartySettingsProvider", "doQuery() uri:%s", uri.toString());
    int matchCode = uriMatcher.match(uri);
    switch (matchCode) {
      case 1:
        return queryAutoUpdatesEnabled();
      case 2:
        return queryManagedApps();
      default:
        // The URI is reported before the throw, so bad requests leave a trace in the error log as
        // well as failing the caller.
        errorReporter.get().reportError("ThirdPartySettingsProvider_UNRECOGNIZED_URI", uri.toString());
        throw new IllegalArgumentException("Unrecognized uri: " + uri);
    }
  }

  /**
   * Returns a one-row, one-column cursor holding 1 or 0, because MatrixCursor has no boolean type.
   * The store already folds availability into the value, so an unavailable feature also reads as
   * 0.
   */
  private Cursor queryAutoUpdatesEnabled() {
    boolean enabled = settingsStore.get().isThirdPartyUpdatesEnabled();

    MatrixCursor cursor = new MatrixCursor(new String[] {SettingsContract.AutoUpdates.COLUMN});
    cursor.addRow(new Object[] {enabled ? 1 : 0});
    return cursor;
  }

  private Cursor queryManagedApps() {
    // The three columns are the package name, version name and version code, in that order.
    MatrixCursor cursor = new MatrixCursor(new String[] {
            SettingsContract.ManagedApps.COLUMN,
            "version_name",
            "version_code"});
    // When the feature is unavailable, the caller still gets a cursor with the columns but zero
    // rows, not null.
    if (!settingsStore.get().isAvailable()) {
      return cursor;
    }

    // getThirdPartyPackages asserts it is not on the main thread, so this query must not run
    // there.
    List<PackageInfo> packages = packageLister.get().getThirdPartyPackages();
    for (PackageInfo info : packages) {
      cursor.addRow(new Object[]  {
              info.packageName, info.versionName, info.versionCode});
    }
    return cursor;
  }

  @Override
  protected int updateInternal(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int matchCode = uriMatcher.match(uri);
    switch (matchCode) {
      case 1:
        // Only the auto-updates URI is writable. An update to managed_apps falls to the default
        // branch and throws.
        return updateAutoUpdatesEnabled(values);
      default:
        errorReporter.get().reportError("ThirdPartySettingsProvider_UNRECOGNIZED_URI", uri.toString());
        throw new IllegalArgumentException("Unrecognized uri: " + uri);
    }
  }

  /**
   * The return value follows the update-count convention. It is 0 when the column key is absent, 1
   * when the store accepted the value, and -1 when the store refused because the feature is
   * unavailable.
   */
  private int updateAutoUpdatesEnabled(ContentValues values) {
    if (!values.containsKey(SettingsContract.AutoUpdates.COLUMN)) {
      return 0;
    }

    // Any non-zero integer enables updates; for example, 5 counts as enabled and 0 as disabled.
    boolean newEnabledState =
        values.getAsInteger(SettingsContract.AutoUpdates.COLUMN) != 0;

    // Set in the preferences store
    return !settingsStore.get().setThirdPartyUpdatesEnabled(newEnabledState) ? -1 : 1;
  }

  @Override
  protected String getTypeInternal(Uri uri) {
    return null;
  }
}
