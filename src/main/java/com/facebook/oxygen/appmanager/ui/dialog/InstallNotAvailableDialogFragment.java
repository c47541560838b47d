/*
 * Builds an InstallFailureDialog with a not-available title, a description and an accept label on
 * the secondary button; cancelling it ends the host activity.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.ResourceIds;
import com.facebook.common.checks.Checks;
import com.facebook.oxygen.common.fragment.DispatchingFragment;

/**
 * Failure dialog for when installing is not available.
 * It finishes the Activity when the dialog gets cancelled.
 */
public class InstallNotAvailableDialogFragment extends DispatchingFragment {

  /**
   * Simple factory that creates the fragment.
   */
  public static InstallNotAvailableDialogFragment newInstance() {
    return new InstallNotAvailableDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    InstallFailureDialog dialog = new InstallFailureDialog(
        getActivity(),
        false);

    dialog.setTitle(ResourceIds.StringRes.appmanager_install_not_available_title);
    // Back press cancels the dialog, while outside touches are ignored.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setDescription(getString(ResourceIds.StringRes.appmanager_install_not_available));

    dialog.setSecondaryButtonText(ResourceIds.StringRes.appmanager_install_failed_accept);

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // The host must still be attached; a detached fragment fails the not-null check instead of
    // finishing anything.
    Checks.checkNotNull(getActivity()).finish();
  }
}
