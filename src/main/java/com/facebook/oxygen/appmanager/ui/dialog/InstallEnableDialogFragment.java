/*
 * Fragment that builds an InstallDownloadDialog asking the user to enable an app, with the app's
 * name and a tappable store link in its message. The primary button dismisses the dialog and may
 * open the installer's app details settings. The secondary button and any cancel finish the
 * hosting activity. The link builds a redirect or fallback intent and finishes the activity once
 * that intent launches. Arguments must come from newInstance, and the hosting activity must
 * implement LoadingCallback.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;

import androidx.fragment.app.FragmentActivity;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Preconditions;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.secure.intent.IntentLaunchers;

/**
 * A dialog fragment that asks the user to enable the app in its settings, with a Play Store link as an alternative
 */
public class InstallEnableDialogFragment extends DispatchingFragment {

  /**
   * Providers are resolved lazily through get(). This one starts the settings screen.
   */
  private final Provider<ActivityNavigator> settingsLauncher = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);

  /**
   * Supplies the preload SDK status that openAppDetailsSettings checks.
   */
  private final Provider<SdkStatusCollector> installStatusProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR, this);

  public static InstallEnableDialogFragment newInstance(String packageName, int appNameResId) {
    InstallEnableDialogFragment fragment = new InstallEnableDialogFragment();

    Bundle args = new Bundle();
    // These keys must match the ones read in onCreateDialog.
    args.putString("google_play_package_name", packageName);
    args.putInt("name_res_id", appNameResId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();

    // Throws IllegalArgumentException when the host does not implement LoadingCallback, and also
    // when no activity is attached, because null fails instanceof.
    Preconditions.checkArgument(activity instanceof LoadingCallback);

    InstallDownloadDialog builder = new InstallDownloadDialog(activity);

    Bundle args = getArguments();
    String googlePlayPackageName = args.getString("google_play_package_name");
    int appNameResId = args.getInt("name_res_id");

    // Back can cancel the dialog, but touches outside it cannot.
    builder.setCancelable(true);
    builder.setCanceledOnTouchOutside(false);
    builder.setTitle(R.string.stubinstall_enable_dialog_title);
    builder.setDescription(buildMessage(googlePlayPackageName, appNameResId));
    // Needed for the ClickableSpan from buildMessage to receive taps.
    builder.setDescriptionMovementMethod(LinkMovementMethod.getInstance());

    builder.setPrimaryText(R.string.stubinstall_enable_dialog_settings);
    // Enabling the primary button also gives it focus.
    builder.setPrimaryEnabled(true);
    builder.setPrimaryVisible(true);

    // The platform's cancel string. EnableDialogCloseListener finishes the activity when this
    // button is tapped.
    builder.setSecondaryText(android.R.string.cancel);
    builder.setSecondaryVisible(true);
    builder.setSecondaryEnabled(true);

    builder.setPrimaryClickListener(new EnableDialogSettingsListener(this));
    builder.setSecondaryClickListener(new EnableDialogCloseListener(this, activity));

    return builder;
  }

  final void openAppDetailsSettings() {
    // Settings open only when installer info exists and is not valid. When it is null or valid,
    // the click ends with the dismiss alone.
    if (installStatusProvider.get().getPreloadSdk().installerInfo != null && !installStatusProvider.get().getPreloadSdk().installerInfo.valid) {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The data URI has the form package:<name>, which the app details screen expects.
      intent.setData(Uri.parse("package:" + installStatusProvider.get().getPreloadSdk().installerInfo.packageName));
      settingsLauncher.get().startActivity(getActivity(), intent);
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Cancelling the dialog also ends the hosting activity.
    finishActivity();
  }

  private Spannable buildMessage(String packageName, int appNameResId) {
    String linkText = getString(R.string.stubinstall_playstore_link_text);
    SpannableString message = new SpannableString(
        getString(R.string.stubinstall_enable_dialog_message, getString(appNameResId), linkText));
    ClickableSpan span = createPlayStoreLinkSpan(packageName);
    // The span covers the last linkText.length() characters. Example: a 40-character message with
    // 10-character link text is linked from 30 to 40, so the message resource must end with the
    // link text.
    message.setSpan(span, message.length() - linkText.length(), message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return message;
  }

  private ClickableSpan createPlayStoreLinkSpan(String packageName) {
    return new PlayStoreLinkSpan(this, packageName);
  }

  /**
   * Launch the specified intent and finish the hosting activity if launching succeeded
   */
  void launchIntent(Intent intent) {
    // The context is null when the fragment is detached. In that case, as with a null intent, the
    // launch is skipped without notice.
    Context context = getContext();

    if (intent == null || context == null) {
      return;
    }

    try {
      IntentLaunchers.getInstance().getLauncher().launchActivity(intent, context);
      // Reached only when the launch did not throw.
      finishActivity();
    } catch (ActivityNotFoundException e) {
      // On failure the activity is left open and the error is only logged.
      DebugLogger.error("InstallerEnableDialogFragment", "Unable to launch activity", e);
    }
  }

  private void finishActivity() {
    // Throws NullPointerException if the fragment has no activity.
    Preconditions.checkNotNull(getActivity()).finish();
  }
}
