/*
 * Shows an install dialog that lists the permissions an app needs, built from an icon, a title,
 * button texts and a permission set stored as fragment arguments by newInstance. onCreateDialog
 * reads those arguments, fills a PermissionListAdapter with the set and hands it to the dialog. A
 * retry from the dialog tells the host activity to start loading, and a cancel is forwarded to the
 * host, so the host must implement both LoadingCallback and DialogInterface.OnCancelListener.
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
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.appmanager.ui.permission.PermissionListAdapter;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.google.common.collect.ImmutableSet;

public class InstallPermissionsFragment extends DispatchingFragment {

  /**
   * The adapter that renders the permission names; onCreateDialog fills it with the set before
   * attaching it.
   */
  private final Provider<PermissionListAdapter> permissionsManager =
      InjectorRegistry.getProvider(
      BindingKeys.PERMISSION_LIST_ADAPTER, this);

  /**
   * Return the fragment with the argument-defined parameters.
   *
   * @param iconResId the resource ID of the app icon
   * @param titleNameResId the resource ID of the title
   * @param primaryText the resource ID of the primary button text
   * @param titleButtonText the text of the title button
   * @param permissionsNeeded permissions needed for this installation
   */
  public static InstallPermissionsFragment newInstance(
      int iconResId,
      int titleNameResId,
      int primaryText,
      String titleButtonText,
      ImmutableSet<String> permissionsNeeded) {
    InstallPermissionsFragment fragment = new InstallPermissionsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("icon_res_id", iconResId);
    bundle.putInt(
        "title_name_res_id", titleNameResId);
    bundle.putInt(
        "primary_text", primaryText);
    // Stored as a plain String, unlike the other three values, which are resource ids.
    bundle.putString(
        "title_button_text", titleButtonText);
    // The set is stored as a Serializable and cast back in onCreateDialog, where it must not be
    // null.
    bundle.putSerializable(
        "permissions", permissionsNeeded);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * This only defers to the superclass; all arguments are read later, in onCreateDialog.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();

    InstallPermissionsDialog dialog = new InstallPermissionsDialog(activity);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setSubtitleResource(ResourceIds.StringRes.appmanager_install_needs_access_to);
    dialog.setPrimaryVisible(true);
    dialog.setPrimaryEnabled(true);
    dialog.setMode(InstallPermissionsDialog.Mode.LOADED);

    Bundle bundle = getArguments();
    int iconResId = bundle.getInt("icon_res_id");

    int titleName = bundle.getInt("title_name_res_id");

    // Key names and local names cross here: "title_button_text" feeds setButtonText and
    // "primary_text" feeds setPrimaryText.
    String titleVersion = bundle.getString("title_button_text");

    int titleButtonTextResId = bundle.getInt("primary_text");

    dialog.setIconResource(iconResId);
    dialog.setTitle(titleName);
    dialog.setButtonText(titleVersion);
    dialog.setPrimaryText(titleButtonTextResId);

    ImmutableSet<String> permissionsNeeded =
        (ImmutableSet<String>) Checks.checkNotNull(bundle.getSerializable("permissions"));
    permissionsManager.get().setPermissions(permissionsNeeded);
    dialog.setPermissionsAdapter(permissionsManager.get());

    // InstallPermissionsCallback casts the activity to LoadingCallback on retry, so the host's
    // type is checked before that listener is attached.
    Checks.checkCondition(activity instanceof LoadingCallback);
    dialog.setRetryListener(
        new InstallPermissionsCallback(this, activity));

    return dialog;
  }

  /**
   * The user hit cancel, forward the cancel to the activity.
   */
  @Override
  public void onCancel(DialogInterface unused) {
    FragmentActivity activity = getActivity();
    // The cancel is passed on to the host with the same DialogInterface; the host must implement
    // OnCancelListener.
    Checks.checkCondition(activity instanceof DialogInterface.OnCancelListener);
    ((DialogInterface.OnCancelListener)activity).onCancel(unused);
  }
}
