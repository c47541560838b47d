/*
 * Shows one installer restriction, picked by key, as a checkbox that the user can flip.
 * refreshState queries the whole restriction map from the injected client, then either disables
 * the box with a reason or shows the value as ALLOWED or RESTRICTED. onClick sends the box's new
 * state to the client and then refreshes, so the shown state comes from a fresh query rather than
 * from the click.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.InstallerRestrictedModeClient;
import com.google.common.base.Optional;

import java.util.Map;

public class InstallerRestrictedModePreference extends CheckBoxPreference {
  private final String TAG = "InstallerRestrictedModePreference";
  private final String key;
  private Provider<InstallerRestrictedModeClient> installer;

  public InstallerRestrictedModePreference(Context context, String key, String title) {
    super(context);
    installer = InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLER_RESTRICTED_MODE_CLIENT_ID, context);
    this.key = key;
    setTitle(title);
    // Not persistent, because the checked state is held by the installer client, not by stored
    // preferences.
    setPersistent(false);
    refreshState();
  }

  protected void refreshState() {
    Optional<Map<String, Boolean>> updatedMap;
    // Any Throwable is caught, not only checked exceptions, and it disables the box and shows the
    // error in the summary.
    try {
      updatedMap = installer.get().queryRestrictions();
    } catch (Throwable tr) {
      setSummary("Failed to fetch status: " + tr.toString());
      setEnabled(false);
      DebugLogger.error(TAG, "Failed to fetch status.", tr);
      return;
    }

    if (!updatedMap.isPresent()) {
      setSummary("Failed to fetch status.");
      setEnabled(false);
      return;
    }

    if (!updatedMap.get().containsKey(key)) {
      setSummary("Status not present.");
      setEnabled(false);
      return;
    }

    Boolean value = updatedMap.get().get(key);

    // Update states
    setEnabled(true);
    setChecked(value);
    setSummary(value ? "ALLOWED" : "RESTRICTED");
  }

  @Override
  protected void onClick() {
    super.onClick();

    // super.onClick has already toggled the box, so isChecked is the requested new state.
    boolean newState = isChecked();
    try {
      // A false return or a throw only shows a toast; the refresh below then resets the box to
      // what the client reports.
      if (!installer.get().setRestriction(key, newState)) {
        Toast.makeText(getContext(), "Failed to change state.", Toast.LENGTH_LONG)
            .show();
      }
    } catch (Throwable tr) {
      Toast.makeText(getContext(), "Failed: " + tr.toString(), Toast.LENGTH_LONG).show();
      DebugLogger.error(TAG, "Failed to change state", tr);
    }

    refreshState();
  }
}
