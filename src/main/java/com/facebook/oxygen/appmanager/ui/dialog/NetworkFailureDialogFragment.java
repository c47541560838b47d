/*
 * Shows a cancellable dialog saying an install failed for lack of network, titled with the app's
 * name; its primary button logs a "retry" flow event and opens the system Wi-Fi settings.
 * newInstance stores the flow params and the app name resource id in the arguments bundle.
 * onCreate reads the params back to build the flow event logger that logButtonClick uses, so the
 * logger exists before the dialog can raise any button or cancel event. Cancelling logs "cancel"
 * and dismisses the fragment.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.google.common.collect.ImmutableMap;

public class NetworkFailureDialogFragment extends DispatchingFragment {

  public static String TAG = "NetworkFailureDialogFragment";

  private FlowEventLogger presenter;
  /**
   * Both providers are bound to this fragment and are only read with get() when an event fires or
   * onCreate runs.
   */
  private final Provider<FlowEventLoggerProvider> presenterProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);
  final Provider<ActivityNavigator> activityStarter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR_ID, this);

  public static NetworkFailureDialogFragment newInstance(
      FlowParams params, int appTitleResId) {

    NetworkFailureDialogFragment f = new NetworkFailureDialogFragment();
    Bundle args = new Bundle();
    // The keys "stub_info" and "app_name" must match the reads in onCreate and onCreateDialog.
    args.putParcelable("stub_info", params);
    args.putInt("app_name", appTitleResId);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FlowParams flowParams = getArguments().getParcelable("stub_info");
    // The logger is built once per fragment from the stored flow params; logButtonClick depends on
    // it being set here.
    presenter = presenterProvider.get().create(flowParams);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    InstallFailureDialog dialog = new InstallFailureDialog(getActivity(), false);
    // Back press may cancel, which routes to onCancel, but a touch outside the dialog does not.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    int appTitleResId = getArguments().getInt("app_name");
    // The app name resource id is resolved to a string and substituted into the failure title.
    dialog.setTitle(getString(R.string.appmanager_install_network_failed_title,
        getString(appTitleResId)));
    dialog.setDescription(getString(R.string.appmanager_install_network_failed));

    dialog.setPrimaryButtonText(R.string.retry_dialog_network_settings);
    dialog.setPrimaryButtonVisible(true);

    // The secondary button only gets a label here; no callback is attached to it in this method.
    dialog.setSecondaryButtonText(R.string.appmanager_install_failed_retry_later);
    dialog.setPrimaryButtonColor(Color.RED);
    // The primary action logs "retry" and then opens the Wi-Fi settings screen through the
    // activity navigator.
    dialog.setPrimaryCallback(
      new InstallFailureDialog.ActionCallback() {
        @Override
        public void onAction() {
          logButtonClick("retry");
          activityStarter.get().startActivity(
              getActivity(), new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
      });

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Logs before dismissing, so every cancel is recorded under the "cancel" button value.
    logButtonClick("cancel");
    dismiss();
  }

  private void logButtonClick(String buttonClicked) {
    presenter.logFlowEvent(
        AppManagerEvents.UiEvents.onNetworkFailureDialogButtonClicked,
        ImmutableMap.of(
            "button_clicked", buttonClicked));
  }
}
