/*
 * Shows a low-storage failure dialog whose primary action depends on a card flag. With sticky mode
 * on, it offers trying the lite app and reports an "insufficient_storage_dialog" referrer to the
 * host. Otherwise it opens the system internal storage settings through the ActivityNavigator. The
 * FlowParams given to newInstance are kept as a parcelable argument and turned into a
 * FlowEventLogger in onCreate.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.experiments.CardFlags;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.fragment.DispatchingFragment;

public class LowStorageDialogFragment extends DispatchingFragment {

  /**
   * Factory for the per-flow logger built in onCreate; navigator below is package-visible because
   * LowStorageSettingsListener reaches it through the fragment.
   */
  private final Provider<FlowEventLoggerProvider> stubManager =
      InjectorRegistry.getProvider(BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);
  /*package private*/ final Provider<ActivityNavigator> navigator =
      InjectorRegistry.getProvider(BindingKeys.ACTIVITY_NAVIGATOR, this);
  /**
   * Read each time the dialog is built, so the flag value at that moment picks the primary action.
   */
  private final Provider<CardFlags> liteAvailability =
      InjectorRegistry.getProvider(BindingKeys.CARD_FLAGS, this);

  /**
   * The logger for the events of this stub.
   */
  private FlowEventLogger stubPresenter;

  /**
   * Return a dialog fragment for an action.
   *
   * @param stubInfo info about which app we're trying to illustrate
   */
  public static LowStorageDialogFragment newInstance(FlowParams stubInfo) {
    LowStorageDialogFragment fragment = new LowStorageDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("stub_info", stubInfo);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlowParams stubInfo = getArguments().getParcelable("stub_info");
    // The logger is created from the parcelled FlowParams that newInstance stored.
    stubPresenter = stubManager.get().create(stubInfo);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    InstallFailureDialog dialog = new InstallFailureDialog(
        activity,
        true);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setPrimaryButtonVisible(true);
    dialog.setTitle(ResourceIds.StringRes.appmanager_detected_low_storage_dialog_title);
    dialog.setSecondaryButtonText(ResourceIds.StringRes.appmanager_not_now_lower);
    // With sticky enabled, the dialog gets the lite description and label and uses
    // LowStorageTryLiteListener, which casts the host to InputListener. Otherwise it gets the
    // storage body and button label, and LowStorageSettingsListener opens the storage settings.
    if (liteAvailability.get().isStickyEnabled()) {
      dialog.setDescription(
          getString(ResourceIds.StringRes.appmanager_detected_low_storage_dialog_body_lite));
      dialog.setPrimaryButtonText(ResourceIds.StringRes.appmanager_try_facebook_lite_lower);
      dialog.setPrimaryCallback(new LowStorageTryLiteListener(this, activity));
    } else {
      dialog.setDescription(getString(ResourceIds.StringRes.appmanager_detected_low_storage_dialog_body));
      dialog.setPrimaryButtonText(ResourceIds.StringRes.appmanager_detected_low_storage_dialog_button);
      dialog.setPrimaryCallback(new LowStorageSettingsListener(this));
    }
    return dialog;
  }
}
