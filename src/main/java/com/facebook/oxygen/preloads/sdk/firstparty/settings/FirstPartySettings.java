/*
 * load queries the provider once, and the constructor copies the first row into fields before the
 * cursor closes. Fields that have setters can be changed in memory and written back by one of the
 * two save methods; the others keep what was read. Reads go through string and flag, which turn a
 * missing column into null or false.
 */
package com.facebook.oxygen.preloads.sdk.firstparty.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One package's first-party settings as the app manager's provider reports them. Without a row
 * (provider missing, or no answer) every flag reads as off.
 */
public class FirstPartySettings {
  private final Uri uri;
  private final String packageName;
  private final String packageSignature;
  private final boolean managedApp;
  private boolean autoUpdatesEnabled;
  private boolean updateAvailableNotifEnabled;
  private boolean updateInstalledNotifEnabled;
  private String rolloutToken;
  private boolean tosAccepted;
  private final boolean shouldAcceptTos;
  private final boolean shouldShowExplicitTos;
  private final boolean mobileConsent;

  /**
   * Takes null when there is no row. The package name then comes from the uri's last path segment,
   * which forPackage makes the package, and the signature from its query parameter.
   */
  private FirstPartySettings(Uri uri, Cursor row) {
    this.uri = uri;
    this.packageName = row == null ? uri.getLastPathSegment() : string(row, FirstPartySettingsUris.Columns.PACKAGE_NAME);
    this.packageSignature = row == null ? uri.getQueryParameter("signature") : string(row, "signature");
    this.managedApp = flag(row, "is_managed");
    this.autoUpdatesEnabled = flag(row, FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED);
    this.updateAvailableNotifEnabled = flag(row, FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF);
    this.updateInstalledNotifEnabled = flag(row, FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF);
    // A row without the token column also gives null.
    this.rolloutToken = row == null ? null : string(row, FirstPartySettingsUris.Columns.ROLLOUT_TOKEN);
    this.tosAccepted = flag(row, FirstPartySettingsUris.Columns.TOS_ACCEPTED);
    this.shouldAcceptTos = flag(row, FirstPartySettingsUris.Columns.SHOULD_ACCEPT_TOS);
    this.shouldShowExplicitTos = flag(row, FirstPartySettingsUris.Columns.SHOULD_SHOW_EXPLICIT_TOS);
    this.mobileConsent = flag(row, FirstPartySettingsUris.Columns.MOBILE_CONSENT);
  }

  public static FirstPartySettings load(ContentResolver resolver, String packageName) {
    return load(resolver, FirstPartySettingsUris.forPackage(packageName));
  }

  public static FirstPartySettings load(ContentResolver resolver, Uri uri) {
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      // Only the first row is used. Try-with-resources skips closing a null cursor and closes a
      // real one after the constructor has copied it, so no field may keep the cursor.
      return new FirstPartySettings(uri, cursor != null && cursor.moveToFirst() ? cursor : null);
    }
  }

  /** Writes the settings that may change back to the provider. */
  public void save(ContentResolver resolver) {
    // Only auto_updates is sent, and only to the uri the settings were loaded from; other changes
    // made through setters are not written here.
    ContentValues values = new ContentValues();
    values.put(FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED, autoUpdatesEnabled ? 1 : 0);
    resolver.update(uri, values, null, null);
  }

  /** Writes every setting the developer screen edits to the given row. */
  public void save(ContentResolver resolver, Uri target) {
    // Sends the five editable values to target; flags go as 1 or 0, and a null token is put as
    // null.
    ContentValues values = new ContentValues();
    values.put(FirstPartySettingsUris.Columns.AUTO_UPDATES_ENABLED, autoUpdatesEnabled ? 1 : 0);
    values.put(FirstPartySettingsUris.Columns.UPDATE_AVAILABLE_NOTIF, updateAvailableNotifEnabled ? 1 : 0);
    values.put(FirstPartySettingsUris.Columns.UPDATE_INSTALLED_NOTIF, updateInstalledNotifEnabled ? 1 : 0);
    values.put(FirstPartySettingsUris.Columns.ROLLOUT_TOKEN, rolloutToken);
    values.put(FirstPartySettingsUris.Columns.TOS_ACCEPTED, tosAccepted ? 1 : 0);
    resolver.update(target, values, null, null);
  }

  private static String string(Cursor row, String column) {
    int index = row.getColumnIndex(column);
    return index < 0 ? null : row.getString(index);
  }

  private static boolean flag(Cursor row, String column) {
    // A null row or an absent column reads as false, and any nonzero int as true.
    int index = row == null ? -1 : row.getColumnIndex(column);
    return index >= 0 && row.getInt(index) != 0;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getPackageSignature() {
    return packageSignature;
  }

  public boolean isManagedApp() {
    return managedApp;
  }

  public boolean isAutoUpdateEnabled() {
    return autoUpdatesEnabled;
  }

  /**
   * Changes only this object until one of the save methods runs.
   */
  public void setAutoUpdatesEnabled(boolean enabled) {
    autoUpdatesEnabled = enabled;
  }

  public boolean isUpdateAvailableNotifEnabled() {
    return updateAvailableNotifEnabled;
  }

  public boolean isUpdateInstalledNotifEnabled() {
    return updateInstalledNotifEnabled;
  }

  public void setUpdateAvailableNotifEnabled(boolean enabled) {
    updateAvailableNotifEnabled = enabled;
  }

  public void setUpdateInstalledNotifEnabled(boolean enabled) {
    updateInstalledNotifEnabled = enabled;
  }

  public void setRolloutToken(String token) {
    rolloutToken = token;
  }

  public void setTosAccepted(boolean accepted) {
    tosAccepted = accepted;
  }

  public String getRolloutToken() {
    return rolloutToken;
  }

  public boolean isTosAccepted() {
    return tosAccepted;
  }

  public boolean shouldAcceptTos() {
    return shouldAcceptTos;
  }

  public boolean shouldDisplayExplicitTos() {
    return shouldShowExplicitTos;
  }

  /** Whether the user allowed this app's updates over cellular data. */
  public boolean isUpdatesOverCellularAllowed() {
    // Read from mobile_consent; false when there was no row.
    return mobileConsent;
  }
}
