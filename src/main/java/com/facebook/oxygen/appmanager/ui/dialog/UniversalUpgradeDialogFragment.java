/*
 * Builds an InstallDownloadDialog that asks to switch to another app, from a package name and a
 * subtitle string stored as fragment arguments. configureForPackage picks the title and
 * description by exact package name. The primary button clears the host's loading state, and the
 * secondary button forwards a cancel to the host before dismissing, so the host must implement
 * both LoadingCallback and DialogInterface.OnCancelListener.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;

import com.facebook.ResourceIds;
import com.facebook.common.checks.Checks;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.common.fragment.DispatchingFragment;

/**
 * A dialog that asks the user explicitly whether they want to upgrade or
 * downgrade to the given app.
 */
public class UniversalUpgradeDialogFragment extends DispatchingFragment {

  public static UniversalUpgradeDialogFragment newInstance(
      String upgrade_app,
      String versionName) {
    UniversalUpgradeDialogFragment fragment = new UniversalUpgradeDialogFragment();
    Bundle bundle = new Bundle();
    // The second argument is stored under "app_size" and is shown as the dialog's subtitle exactly
    // as given.
    bundle.putString("package_name", upgrade_app);
    bundle.putString("app_size", versionName);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // UniversalUpgradeCallback casts the host to LoadingCallback, so the type is checked first.
    Checks.checkCondition(activity instanceof LoadingCallback);

    InstallDownloadDialog updateDialog = new InstallDownloadDialog(activity);
    Bundle bundle = getArguments();

    String source_pkg = bundle.getString("package_name");
    String size = bundle.getString("app_size");

    updateDialog.setCancelable(true);
    updateDialog.setCanceledOnTouchOutside(false);
    updateDialog.setPrimaryText(
        getString(ResourceIds.StringRes.universal_upgrade_downgrade_install));
    updateDialog.setPrimaryEnabled(true);
    updateDialog.setPrimaryVisible(true);
    updateDialog.setSecondaryText(
        getString(ResourceIds.StringRes.universal_upgrade_downgrade_cancel));
    updateDialog.setSecondaryEnabled(true);
    updateDialog.setSecondaryVisible(true);
    updateDialog.setSubtitle(size);
    // Title and description depend on the package; a package outside the four names matched there
    // leaves both unset.
    configureForPackage(updateDialog, source_pkg);

    updateDialog.setPrimaryCallback(new UniversalUpgradeCallback(this, activity));
    // The cancel listener needs the dialog itself so it can pass it to onCancel.
    updateDialog.setSecondaryClickListener(new UniversalUpgradeCancelListener(
        this,
        updateDialog));

    return updateDialog;
  }

  private void configureForPackage(
      InstallDownloadDialog updateDialog,
      String source_pkg) {
        // The match is exact and case-sensitive; a null package matches no branch because equals
        // is called on the literal.
        if ("com.facebook.lite".equals(source_pkg)) {
          updateDialog.setTitle(ResourceIds.StringRes.universal_downgrade_title);
          // Formatting is nested: the link text is the format argument of the URL string, and that
          // result is the format argument of the message; Html.fromHtml then renders the markup
          // for setDescriptionWithLinks.
          String link_text =
              getString(ResourceIds.StringRes.universal_downgrade_learn_more);
          String link_url =
          getString(ResourceIds.StringRes.univeral_downgrade_learn_more_url,
              link_text);
          String msg =
            getString(ResourceIds.StringRes.universal_downgrade_msg, link_url);
          updateDialog.setDescriptionWithLinks(Html.fromHtml(msg));
        } else if ("com.facebook.katana".equals(source_pkg)) {
          updateDialog.setTitle(ResourceIds.StringRes.universal_upgrade_title);
          updateDialog.setDescription(
            getString(ResourceIds.StringRes.universal_upgrade_msg));
        } else if ("com.facebook.mlite".equals(source_pkg)) {
          // This branch also renders HTML, while the second and fourth branches use plain text.
          updateDialog.setTitle(
              ResourceIds.StringRes.universal_messenger_downgrade_title);
          updateDialog.setDescriptionWithLinks(
              Html.fromHtml(
              getString(ResourceIds.StringRes.universal_messenger_downgrade_msg)));
        } else if ("com.facebook.orca".equals(source_pkg)) {
          updateDialog.setTitle(
              ResourceIds.StringRes.universal_messenger_upgrade_title);
          updateDialog.setDescription(
              getString(ResourceIds.StringRes.universal_messenger_upgrade_msg));
        }
  }

  /**
   * The user hit cancel, forward the cancel to the activity.
   */
  @Override
  public void onCancel(DialogInterface unused) {
    FragmentActivity activity = getActivity();
    // UniversalUpgradeCancelListener also calls this directly; either way, the host must implement
    // OnCancelListener.
    Checks.checkCondition(activity instanceof DialogInterface.OnCancelListener);
    ((DialogInterface.OnCancelListener) activity).onCancel(unused);
  }
}
