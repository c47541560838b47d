/*
 * Builds a TryFacebookLiteDialog from a referrer, a finish-on-cancel flag and FlowParams, all
 * stored as fragment arguments. onCreate turns the FlowParams into a FlowEventLogger.
 * onCreateDialog checks the host and the arguments, then wires the primary button to
 * TryFacebookLiteClickListener, which passes the referrer to the host's InputListener. A cancel
 * logs tryFbliteDialogCanceled with that referrer and may finish the host.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.checks.Checks;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.installtracking.ReferrerLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.common.fragment.DispatchingFragment;

/**
 * A dialog that asks the user explicitly whether they would
 * like to try to install Lite.
 */
public class TryFacebookLiteDialogFragment extends DispatchingFragment {


  /**
   * Builds the per-flow logger in onCreate; onCancel uses the result, so onCreate must run first.
   */
  private final Provider<FlowEventLoggerProvider> stubManager =
      InjectorRegistry.getProvider(BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);

  /**
   * The logger for the events of this stub.
   */
  private FlowEventLogger stubPresenter;

  /**
   * Return a dialog fragment for an action.
   */
  public static TryFacebookLiteDialogFragment newInstance(
      String referrerValue, boolean finishActivityOnCancel, FlowParams stubInfo) {
    TryFacebookLiteDialogFragment fragment = new TryFacebookLiteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("referrer", referrerValue);
    // Both values are needed later: onCreateDialog checks that they are present, and onCancel
    // reads them.
    bundle.putBoolean("finishActivityOnCancel", finishActivityOnCancel);
    bundle.putParcelable("stub_info", stubInfo);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlowParams stubInfo = getArguments().getParcelable("stub_info");
    stubPresenter = stubManager.get().create(stubInfo);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // The click listener casts the host to InputListener, so the type is checked before the dialog
    // exists.
    Checks.checkCondition(activity instanceof InputListener);
    // The && chain short-circuits, so a null bundle fails the check instead of throwing on
    // containsKey; an explicit null referrer also fails.
    Checks.checkCondition(getArguments() != null
        && getArguments().containsKey("referrer")
        && getArguments().getString("referrer") != null);
    // Only presence is checked here; without the key, getBoolean in onCancel would quietly read
    // false.
    Checks.checkCondition(getArguments().containsKey("finishActivityOnCancel"));
    TryFacebookLiteDialog dialog = new TryFacebookLiteDialog(activity);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    // The secondary button labelled here cancels the dialog through TryFacebookLiteCancelListener,
    // which the dialog sets up itself.
    dialog.setSecondaryText(getString(ResourceIds.StringRes.appmanager_not_now));

    dialog.setTitle(getString(ResourceIds.StringRes.appmanager_try_facebook_lite_title));
    dialog.setDescription(
        getString(ResourceIds.StringRes.appmanager_try_facebook_lite_description));
    dialog.setPrimaryButtonText(ResourceIds.StringRes.appmanager_try_facebook_lite);
    dialog.setPrimaryButtonVisible(true);

    // The primary button dismisses the dialog before this listener runs, so a primary click is not
    // reported as a cancel.
    dialog.setPrimaryButtonListener(new TryFacebookLiteClickListener(this, activity));
    return dialog;
  }

  /**
   * The user hit cancel: log it and, if asked to, finish the activity.
   */
  @Override
  public void onCancel(DialogInterface unused) {
    ReferrerLogger.logWithReferrer(
        AppManagerEvents.UiEvents.tryFbliteDialogCanceled,
        getArguments().getString("referrer"), stubPresenter);
    // When the flag is false, the host activity stays open after the cancel is logged.
    if (getArguments().getBoolean("finishActivityOnCancel")) {
      Checks.checkNotNull(getActivity())
          .finish();
    }
  }
}
