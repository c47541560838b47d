/*
 * Hosts the early-TOS dialog as a fragment. It receives app details and a flow id as arguments,
 * reads them back when the dialog is created, and requires the host activity to implement
 * EarlyTosCallbacks. The accept button uses a controller listener and EarlyTosDialogCallbacks,
 * which dismiss the fragment after notifying. The back or cancel path logs an event and reports
 * dismissal to the activity.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ResourceIds;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

public class EarlyTosDialogFragment extends DispatchingFragment {

  private final Provider<EarlyTosController> controllerProvider = InjectorRegistry.getLazy(
      BindingIds.BindingKeys.EARLY_TOS_CONTROLLER, this);
  private AppDetails appDetails;
  private String flowUuid;
  EarlyTosCallbacks callbacks;

  /**
   * Rejects null inputs up front, so a failure shows when the fragment is created rather than when
   * it is shown. The keys match those read in onCreateDialog.
   */
  public static EarlyTosDialogFragment newInstance(AppDetails details, String flowUuid) {
    Preconditions.checkNotNull(details, "App details is null");
    Preconditions.checkNotNull(flowUuid, "Flow uuid is null");
    EarlyTosDialogFragment fragment = new EarlyTosDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable("app_details", details);
    arguments.putString("stub_flow_uuid", flowUuid);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle arguments = requireArguments();

    // State is read from the arguments here, so it is rebuilt the same way after the fragment is
    // recreated.
    appDetails =  AppDetails.fromBundle(arguments);
    flowUuid = arguments.getString("stub_flow_uuid");
    Preconditions.checkNotNull(appDetails, "App details is null");
    Preconditions.checkNotNull(flowUuid, "Flow uuid is null");

    final FragmentActivity activity = requireActivity();
    // Throws IllegalStateException when the activity does not implement the callbacks.
    Preconditions.checkState(activity instanceof EarlyTosCallbacks);
    callbacks = (EarlyTosCallbacks) activity;

    EarlyTosDialog dialog =
        new EarlyTosDialog(requireActivity(), "com.facebook.katana".equals(appDetails.getPackageName()));
    configureDialog(dialog);
    return dialog;
  }

  private void configureDialog(final EarlyTosDialog dialog) {
    final String title;
    if ("com.instagram.android".equals(appDetails.getPackageName()) ||
        "com.instagram.lite".equals(appDetails.getPackageName())) {
      title = getString(ResourceIds.StringRes.tos_dialog_ig_title);
    } else {
      title = getString(ResourceIds.StringRes.tos_dialog_title);
    }

    // Back cancels the dialog and reaches onCancel, but a touch outside it does not.
    setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    // Without a context, the accept button is left with no listener.
    if (getContext() != null) {
      dialog.setAcceptListener(
          controllerProvider.get().createAcceptListener(
              ImmutableMap.of(),
              getContext(),
              appDetails,
              flowUuid,
              new EarlyTosDialogCallbacks(this)));
    }
    dialog.setTitleText(title);
    dialog.setDetailsText(controllerProvider.get().buildTosSpannable(getContext(), appDetails, flowUuid));
    dialog.setAcceptText(getString(ResourceIds.StringRes.appmanager_continue_tos));
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    logEvent(EarlyTosEvents.CANCELED_BACK_EVENT);
    callbacks.onDismissed();
  }

  private void logEvent(EventType event) {
    controllerProvider.get().logEvent(event, ImmutableMap.of(), getContext(), appDetails, flowUuid);
  }
}
