/*
 * Offers a list dialog of two UnrestrictedExitMode names. When the user confirms one, it asks the
 * injected RestrictedModeController to exit restricted mode with that mode and fixed source and
 * reason strings.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

public class LeaveRestrictedModePreference extends ListPreference {
  private Provider<RestrictedModeController> restrictedMode;

  public LeaveRestrictedModePreference(Context context) {
    super(context);
    restrictedMode = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, context);

    setTitle("Leave Restricted Mode");
    setSummary("Force exit from restricted mode.");
    // Not persistent, so the picked value is held only by this preference instance.
    setPersistent(false);

    // Entries and entry values are the same enum names, so the selected value converts back to the
    // enum with valueOf.
    String[] values = new String[] {
      UnrestrictedExitMode.USER_INTENT.name(),
      UnrestrictedExitMode.AUTOMATIC.name()
    };
    setEntries(values);
    setEntryValues(values);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    String value = super.getValue();
    // Null until the user has picked an entry. Only a positive close (an entry picked) triggers
    // the exit.
    if (positiveResult && value != null) {
      restrictedMode.get()
          .exitUnrestricted(
              UnrestrictedExitMode.valueOf(value),
              "internal-preference",
              "leave restricted mode");
    }
  }
}
