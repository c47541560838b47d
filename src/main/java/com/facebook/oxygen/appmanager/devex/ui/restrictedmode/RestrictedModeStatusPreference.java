/*
 * Summarizes restricted mode as active, left by user request, or inactive, and opens
 * RestrictedModeStatusFragment when tapped. The summary is computed at construction and again when
 * the preference is attached to an activity. While attached, a listener registered with the
 * RestrictedModeManager posts a RestrictedModeRefreshTask on the injected executor for each
 * change. A lifecycle observer removes that listener when the host is destroyed.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.preference.Preference;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager;

import java.util.concurrent.Executor;

public class RestrictedModeStatusPreference extends Preference {
  private Provider<RestrictedModeController> restrictedMode;
  private Provider<Executor> executor;

  /**
   * Resolved without a context argument, unlike the providers set in the constructor.
   */
  final Provider<RestrictedModeManager> restrictedModeManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.MANAGED_RESTRICTED_MODE_MANAGER);

  final ChangeListener listener = new ChangeListener();

  public RestrictedModeStatusPreference(Context context) {
    super(context);
    restrictedMode = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, context);
    executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR, context);

    setTitle("Restricted Mode");
    setPersistent(false);

    refreshSummary();

    setIntent(FragmentHostActivity.createIntent(context, RestrictedModeStatusFragment.class));
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    register();
    refreshSummary();
  }

  final void refreshSummary() {
    // Restricted takes precedence; isExitAllowed is consulted only when not restricted.
    if (restrictedMode.get().isRestricted()) {
      setSummary("ACTIVE (OPERATIONS ARE RESTRICTED)");
    } else if (restrictedMode.get().isExitAllowed()) {
      setSummary("INACTIVE, LEFT BY USER REQUEST");
    } else {
      setSummary("INACTIVE");
    }
  }

  private void register() {
    restrictedModeManager.get().addListener(listener);
    ((LifecycleOwner) getContext()).getLifecycle().addObserver(new LifecycleObserver() {
      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      void stopTracking() {
        restrictedModeManager.get().removeListener(listener);
      }
    });
  }

  /**
   * Does not change the summary itself; it posts a RestrictedModeRefreshTask, which reaches back
   * to this preference through the preference field.
   */
  class ChangeListener implements RestrictedModeChangeListener {
    // the owning preference, for tasks declared outside this class
    final RestrictedModeStatusPreference preference = RestrictedModeStatusPreference.this;

    private ChangeListener() {}

    @Override
    public void onRestrictedModeChanged(
        RestrictedModeController controller,
        RestrictedModeChangeType changeType) {
      executor.get().execute(new RestrictedModeRefreshTask(this));
    }
  }
}
