/*
 * A checkbox preference showing whether diagnostics mode is on for the current run and for the
 * next start, both read from DiagnosticsModeState. A click flips the next-start value by calling
 * setManualMode with the opposite of isEnabledOnNextStart, then refreshes the summary. If this run
 * and the next run now differ, a dialog offers to kill the app at once or wait for a restart.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeState;
import com.facebook.preloads.platform.common.util.text.StringUtils;

public class DiagnosticsModePreference extends CheckBoxPreference {
  private Provider<DiagnosticsModeState> modeStateProvider;

  public DiagnosticsModePreference(Context context) {
    super(context);

    modeStateProvider = InjectorRegistry.getLazy(BindingKeys.DIAGNOSTICS_MODE_STATE, context);
    setTitle("Diagnostics Mode");
    updateSummary();
    // Not persisted: the checked state comes from DiagnosticsModeState at construction, not from
    // stored preferences.
    setPersistent(false);

    super.setChecked(modeStateProvider.get().isEnabled());
  }

  @Override
  protected void onClick() {
    modeStateProvider.get().setManualMode(!modeStateProvider.get().isEnabledOnNextStart());
    updateSummary();

    // The dialog appears only when the change cannot apply to the running process, that is, when
    // this run's value differs from the next start's.
    if (modeStateProvider.get().isEnabled() != modeStateProvider.get().isEnabledOnNextStart()) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setMessage("For changes to take effect the application needs to be re-started. Do you want to kill application now?");
      builder.setPositiveButton("Kill", new KillAppClickListener(this));
      builder.setNegativeButton("Apply On App Restart", new ApplyOnRestartClickListener(this));
      builder.show();
    }
  }

  final void updateSummary() {
    setSummary(StringUtils.format("This run: %s \nNext run: %s",
        modeStateProvider.get().isEnabled() ? true : false,
        modeStateProvider.get().isEnabledOnNextStart() ? true : false
    ));
  }
}
