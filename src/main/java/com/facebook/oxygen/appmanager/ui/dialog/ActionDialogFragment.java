/*
 * Hosts an InstallDownloadDialog whose title, description, button labels and subtitle come from
 * the argument Bundle built by newInstance, while the FlowParams parcelable in that Bundle seeds a
 * FlowEventLogger in onCreate. onCreateDialog copies the strings into the dialog, wires the
 * primary button to PrimaryClickListener and the secondary to AcceptPermissionsListener, hides the
 * checkbox row and logs a shown event. Both button listeners and onCancel report back to the host
 * activity, which must implement ActionListener or a Preconditions check throws. onCreate has to
 * run before onCreateDialog, because the logging there reads the logger field that onCreate sets.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.ActionListener;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.google.common.base.Preconditions;

public class ActionDialogFragment extends DispatchingFragment {
  /**
   * The keys written here are the ones onCreateDialog and getStubInfo read back, so renaming a key
   * on one side only gives null strings or a failed not-null check.
   */
  public static ActionDialogFragment newInstance(
      FlowParams stubInfo,
      String title,
      String description,
      String primaryButtonText,
      String secondaryButtonText,
      String sizeToDisplay) {
    ActionDialogFragment fragment = new ActionDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable("stub_info", stubInfo);
    args.putString("title", title);
    args.putString("message", description);
    args.putString("primary_button_text", primaryButtonText);
    args.putString("secondary_button_text", secondaryButtonText);
    args.putString("size_to_display", sizeToDisplay);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only the provider is resolved at construction; the logger itself needs the FlowParams
   * argument, which is readable only after setArguments.
   */
  private final Provider<FlowEventLoggerProvider> flowEventLoggerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);

  private FlowEventLogger flowEventLogger;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlowParams flowParams = getStubInfo();
    // Built once per fragment instance and reused by logDialogShown and logClick.
    flowEventLogger = flowEventLoggerProvider.get().create(flowParams);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    final InstallDownloadDialog dialog = new InstallDownloadDialog(activity);
    Bundle args = getArguments();
    FlowParams flowParams = getStubInfo();
    String appName = flowParams.getPackageName();
    String title = args.getString("title");
    String message = args.getString("message");
    String primaryButtonText = args.getString("primary_button_text");
    String secondaryButtonText = args.getString("secondary_button_text");
    String sizeToDisplay = args.getString("size_to_display");
    dialog.setTitle(title);
    dialog.setDescription(message);
    dialog.setPrimaryText(primaryButtonText);
    dialog.setSecondaryText(secondaryButtonText);
    // Back still cancels and reaches onCancel, but taps outside do nothing, so the user must press
    // a button or back.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setPrimaryEnabled(true);
    dialog.setPrimaryVisible(true);
    dialog.setSecondaryVisible(true);
    dialog.setSecondaryEnabled(true);
    dialog.setSubtitle(sizeToDisplay);
    addButtonListeners(dialog, flowParams);
    hideCheckbox(dialog, appName);
    logDialogShown(dialog);
    return dialog;
  }

  private void addButtonListeners(InstallDownloadDialog dialog, FlowParams stubInfo) {
    FragmentActivity activity = getActivity();
    // Throws IllegalArgumentException if the host activity does not implement ActionListener; the
    // cast on the next line relies on this.
    Preconditions.checkArgument(activity instanceof ActionListener);
    final ActionListener listener = (ActionListener) activity;
    dialog.setPrimaryClickListener(new PrimaryClickListener(this, listener, dialog, stubInfo));
    dialog.setSecondaryClickListener(
        new AcceptPermissionsListener(this, listener, dialog, stubInfo));
  }

  private void hideCheckbox(InstallDownloadDialog dialog, String appName) {
    dialog.setCheckBoxLayoutVisible(false);
  }

  private void logDialogShown(InstallDownloadDialog dialog) {
    getStubInfo();
    // Logs the cellular-download shown event whatever texts the dialog was built with.
    flowEventLogger.logFlowEvent(UiEvents.onCellularDownloadDialogShown, null);
  }

  void logClick(EventType event, boolean checked, FlowParams stubInfo) {
    flowEventLogger.logFlowEvent(event, null);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    FragmentActivity activity = getActivity();
    Preconditions.checkArgument(activity instanceof ActionListener);
    ((ActionListener) activity).onAction();
  }

  /**
   * Throws NullPointerException when the arguments hold no stub_info, so each caller fails fast
   * instead of passing on a null FlowParams.
   */
  private FlowParams getStubInfo() {
    return Preconditions.checkNotNull((FlowParams) getArguments().getParcelable("stub_info"));
  }
}
