/*
 * Shows whether soft restricted mode is ON or OFF. When tapped, it opens a dialog with the current
 * state and two stored detection times, each converted to days ago. The dialog's negative button
 * enables the soft restricted mode component and clears user data through SoftRestrictedModeUtils.
 * While attached, a ChangeListener registered with the RestrictedModeManager posts a
 * SoftRestrictedModeRefreshTask on the injected executor for each change, and a lifecycle observer
 * removes it when the host is destroyed.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.RestrictedModeResetStore;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class SoftRestrictedModePreference extends DialogPreference implements DialogInterface.OnClickListener {


  private Provider<RestrictedModeResetStore> restrictedModeSettings;
  /**
   * Package-private so SoftRestrictedModeRefreshTask can read the soft mode state through the
   * listener's preference field.
   */
  Provider<SoftRestrictedModeUtils> softModeSettings;
  private Provider<Clock> clock;
  private Provider<Executor> executor;

  final Provider<RestrictedModeManager> restrictedModeManager =
          InjectorRegistry.getProvider(BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER);

  final ChangeListener listener = new ChangeListener();

  public SoftRestrictedModePreference(Context context) {
    super(context);
    restrictedModeSettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, context);
    softModeSettings = InjectorRegistry.getProvider(BindingIds.BindingKeys.SOFT_RESTRICTED_MODE_UTILS, context);
    clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, context);
    executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, context);

    setTitle("Soft Restricted mode");
    setPersistent(false);
    // The summary is set here and again on attach, so it is current before the first change event
    // arrives.
    setSummary(softModeSettings.get().isSoftRestrictedMode() ? "ON" : "OFF");
    // The negative button carries the action, while the positive button only closes the dialog.
    setNegativeButtonText("Go To Soft Restricted Mode");
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    setSummary(softModeSettings.get().isSoftRestrictedMode() ? "ON" : "OFF");

    restrictedModeManager.get().addListener(listener);
    ((LifecycleOwner) getContext()).getLifecycle().addObserver(new LifecycleObserver() {
      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      void stopTracking() {
        restrictedModeManager.get().removeListener(listener);
      }
    });
  }

  @Override
  protected void onClick() {
    // Title and message are rebuilt on each tap so the dialog shows current times, and the dialog
    // is opened directly instead of through super.onClick.
    setDialogTitle("Soft Restricted Mode Details");
    setDialogMessage(buildDetails());
    showDialog(new Bundle());
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // Only the positive button is passed to DialogPreference, so it keeps its usual handling of
      // that button.
      super.onClick(dialog, which);
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      softModeSettings.get().setComponentEnabled(true);
      softModeSettings.get().clearUserData();
    }
  }

  class ChangeListener implements RestrictedModeChangeListener {
    // the owning preference, for tasks declared outside this class
    final SoftRestrictedModePreference preference = SoftRestrictedModePreference.this;

    private ChangeListener() {}

    @Override
    public void onRestrictedModeChanged(
            RestrictedModeController controller,
            RestrictedModeChangeType changeType) {
      executor.get().execute(new SoftRestrictedModeRefreshTask(this));
    }
  }

  private String buildDetails() {
    StringBuilder details = new StringBuilder()
            .append("Soft Restricted mode state is ")
            .append(softModeSettings.get().isSoftRestrictedMode() ? "ON" : "OFF")
            .append(".")
            .append("\n")
            .append("\n");

    long noFamilyDetectedTime = restrictedModeSettings.get().getNoFamilyDetectedTime();
    // A stored time of 0 is treated as unset and gives 0 elapsed; otherwise an elapsed 172800000
    // ms becomes 2 days, and toDays drops any partial day.
    long noFamilyDetectedDaysAgo =
            (noFamilyDetectedTime != 0) ?
                    clock.get().now() - noFamilyDetectedTime : 0L;

    // The raw stored value is printed first, with the whole days since it in parentheses.
    details = details.append("No FoA detected time is ")
            .append(noFamilyDetectedTime)
            .append(" (")
            .append(TimeUnit.MILLISECONDS.toDays(noFamilyDetectedDaysAgo))
            .append(" Days ago)").append("\n")
            .append("\n");

    long softRestrictedModeDetectedTime = restrictedModeSettings.get()
            .getSoftRestrictedDetectedTime();
    long softRestrictedModeDetectedDaysAgo =
            (softRestrictedModeDetectedTime != 0) ?
                    clock.get().now() - softRestrictedModeDetectedTime : 0L;
    // Although the label says duration, this prints the stored detection time followed by the days
    // since it, computed as above.
    details = details.append("Duration in Soft Restricted Mode is ")
            .append(softRestrictedModeDetectedTime)
            .append(" (")
            .append(TimeUnit.MILLISECONDS.toDays(softRestrictedModeDetectedDaysAgo))
            .append(" Days ago)").append("\n");
    return details.toString();
  }
}
