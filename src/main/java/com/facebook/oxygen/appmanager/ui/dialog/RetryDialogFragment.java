/*
 * Shows a failure dialog after an install or update fails, picking one of three
 * InstallFailureDialog layouts from the FailureDialogReason argument and feature flags. A network
 * failure gets a settings-oriented dialog when notifications are enabled. An insufficient-space
 * failure for one fixed package gets a storage dialog when the fade flag is on. Everything else,
 * including those two cases with their flags off, falls back to the generic retry dialog. The
 * FlowParams and logger set in onCreate are read by every builder, so onCreate must come first,
 * and cancelling finishes the host activity.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import androidx.fragment.app.FragmentActivity;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.experiments.AnimationFlags;
import com.facebook.oxygen.appmanager.ui.experiments.NotificationFlags;
import com.facebook.oxygen.appmanager.ui.experiments.TimingFlags;
import com.facebook.oxygen.appmanager.ui.installtracking.InstallCounters;
import com.facebook.oxygen.appmanager.ui.installtracking.ReferrerLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.facebook.oxygen.common.util.memory.DeviceMemory;
import com.facebook.oxygen.common.util.network.NetworkUtil;
import com.facebook.storage.external.ExternalStorage;

/**
 * Retry dialog shown when an app install fails.
 */
public class RetryDialogFragment extends DispatchingFragment {
  /**
   * The reason an app install failed.
   */
  public enum FailureDialogReason {
    INSUFFICIENT_SPACE,
    NETWORK,
    OTHER,
  }

  /**
   * These keys are shared by newInstance and the readers in onCreate, onCreateDialog,
   * shouldShowLiteUpsell and buildInsufficientStorageDialog.
   */
  private static final String KEY_STUB_INFO = "stub_info";
  private static final String KEY_REASON = "failure_dialog_reason";
  private static final String KEY_SIZE_STR = "app_size_str";

  public static RetryDialogFragment newInstance(
      FlowParams stubInfo, FailureDialogReason reason, final String appSizeStr) {

    RetryDialogFragment frag = new RetryDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable(KEY_STUB_INFO, stubInfo);
    // The reason is stored as a Serializable and read back with get plus a cast, so a null reason
    // falls through to the generic dialog.
    args.putSerializable(KEY_REASON, reason);
    args.putString(KEY_SIZE_STR, appSizeStr);
    frag.setArguments(args);
    return frag;
  }

  private final Provider<InstallCounters> installCounters =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_COUNTERS, this);

  private final Provider<TimingFlags> timingFlags =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.TIMING_FLAGS, this);

  private final Provider<AnimationFlags> animationFlags =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ANIMATION_FLAGS, this);

  private final Provider<NotificationFlags> notificationFlags =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NOTIFICATION_FLAGS, this);

  private final Provider<DeviceMemory> deviceMemory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_MEMORY, this);

  private final Provider<NetworkUtil> networkUtil =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_UTIL, this);

  private final Provider<FlowEventLoggerProvider> flowEventLoggerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);

  /**
   * Unlike the other providers this one is package-private rather than private, so classes in this
   * package can reach it through the fragment.
   */
  final Provider<ActivityNavigator> activityNavigator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);

  private FlowParams flowParams;
  private FlowEventLogger flowEventLogger;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cached in a field because the builders and shouldShowLiteUpsell read it repeatedly.
    flowParams = getArguments().getParcelable(KEY_STUB_INFO);
    flowEventLogger = flowEventLoggerProvider.get().create(flowParams);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    com.facebook.common.checks.Checks.checkCondition(activity instanceof LoadingCallback);

    FailureDialogReason reason = (FailureDialogReason) getArguments().get(KEY_REASON);
    // The reason is compared with == on the constant side, so a null reason is safe at this point.
    if (FailureDialogReason.NETWORK == reason && notificationFlags.get().isNotificationsEnabled()) {
      return buildNetworkFailedDialog(activity);
    }
    // Both feature flags gate a specialised dialog; when they are off, the matching reason still
    // gets the generic dialog below.
    if (FailureDialogReason.INSUFFICIENT_SPACE == reason
        && flowParams.getPackageName().equals("com.facebook.katana")
        && animationFlags.get().isFadeEnabled()) {
      return buildInsufficientStorageDialog(activity);
    }
    return buildInstallFailedDialog(activity);
  }

  private Dialog buildInstallFailedDialog(final Activity activity) {
    // Passes false as the second constructor flag, where the other builders pass their
    // flag-derived lower value.
    final InstallFailureDialog dialog = new InstallFailureDialog(activity, false);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    dialog.setTitle(R.string.appmanager_install_failed_title);
    dialog.setDescription(getString(R.string.appmanager_install_failed));

    dialog.setSecondaryButtonText(R.string.appmanager_install_failed_retry_later);
    dialog.setSecondaryTextColor(Color.RED);

    dialog.setPrimaryButtonText(R.string.appmanager_install_failed_retry);
    dialog.setPrimaryButtonVisible(true);
    dialog.setPrimaryCallback(new RetryDialogRetryListener(this, activity));

    // Only the generic dialog can offer the upsell; the storage and network builders never call
    // shouldShowLiteUpsell.
    if (shouldShowLiteUpsell()) {
      dialog.setTertiaryButtonText(R.string.appmanager_try_facebook_lite);
      dialog.setTertiaryButtonVisible(true);
      dialog.setSecondaryCallback(new RetryTryLiteListener(this, activity));

      // The fixed referrer tag separates this on-failure upsell from the on-cancel one in
      // CancelUpdateDialogFragment.
      ReferrerLogger.logWithReferrer(
          UiEvents.tryFbliteButtonShown,
          "fb4a_stub_upsell_on_fail",
          flowEventLogger);
    }

    return dialog;
  }

  private Dialog buildInsufficientStorageDialog(final Activity activity) {
    // When the slide flag is on, lower selects the _lower string variants for both buttons and
    // skips the red secondary color.
    boolean lower = animationFlags.get().isSlideEnabled();

    final InstallFailureDialog dialog = new InstallFailureDialog(activity, lower);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    dialog.setTitle(R.string.appmanager_install_failed_insufficient_storage_title);
    dialog.setSecondaryButtonText(
        lower ? R.string.appmanager_not_now_lower : R.string.appmanager_not_now);
    if (!lower) {
      dialog.setSecondaryTextColor(Color.RED);
    }
    dialog.setPrimaryButtonVisible(true);
    // The bounce branch fills its description with the free space alone. The other branch fills
    // the update or install template with the app size string first and the free space second, for
    // example "45 MB" and then 120.
    if (animationFlags.get().isBounceEnabled()) {
      dialog.setPrimaryButtonText(
          lower
              ? R.string.appmanager_try_facebook_lite_lower
              : R.string.appmanager_try_facebook_lite);
      dialog.setDescription(
          StringFormatUtil.formatStrLocaleSafe(
              getString(R.string.appmanager_install_failed_insufficient_storage_body_lite),
              getAvailableStorageMb()));
      dialog.setPrimaryCallback(new RetryStorageListener(this, activity));
    } else {
      dialog.setPrimaryButtonText(
          lower
              ? R.string.appmanager_install_failed_insufficient_storage_manage_button_lower
              : R.string.appmanager_install_failed_insufficient_storage_manage_button);
      dialog.setDescription(
          StringFormatUtil.formatStrLocaleSafe(
              flowParams.isUpdate()
                  ? getString(R.string.appmanager_install_failed_insufficient_storage_body_update)
                  : getString(R.string.appmanager_install_failed_insufficient_storage_body_install),
              getArguments().getString(KEY_SIZE_STR),
              getAvailableStorageMb()));
      dialog.setPrimaryCallback(new RetryStorageSettingsListener(this, activity));
    }
    return dialog;
  }

  private Dialog buildNetworkFailedDialog(final Activity activity) {
    // Here lower comes from the badge flag and switches between the _lower strings and the red
    // secondary color, as in the storage dialog.
    boolean lower = notificationFlags.get().isBadgeEnabled();

    final InstallFailureDialog dialog = new InstallFailureDialog(activity, lower);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    dialog.setTitle(R.string.appmanager_install_failed_network_title);
    dialog.setSecondaryButtonText(
        lower ? R.string.appmanager_not_now_lower : R.string.appmanager_not_now);
    if (!lower) {
      dialog.setSecondaryTextColor(Color.RED);
    }
    dialog.setPrimaryButtonVisible(true);
    dialog.setPrimaryButtonText(
        lower
            ? R.string.appmanager_install_failed_network_button_lower
            : R.string.appmanager_install_failed_network_button);
    dialog.setDescription(
        flowParams.isUpdate()
            ? getString(R.string.appmanager_install_failed_network_body_update)
            : getString(R.string.appmanager_install_failed_network_body_install));
    // This listener gets only the fragment, while the other primary callbacks also receive the
    // activity.
    dialog.setPrimaryCallback(new RetryWifiSettingsListener(this));
    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling closes the whole host activity. checkNotNull rejects a null getActivity(), which
    // is what the call returns when the fragment is not attached.
    com.facebook.common.checks.Checks.checkNotNull(getActivity()).finish();
  }

  /**
   * Whether the Facebook Lite button is offered in the install failed dialog.
   */
  private boolean shouldShowLiteUpsell() {
    // Mirrors the cancel dialog's gate, but uses the fast-path flag and the install-failure count
    // instead.
    if (!timingFlags.get().isFastPathEnabled()) {
      return false;
    }
    if (!(getActivity() instanceof InputListener)) {
      return false;
    }
    FlowParams stubInfo = getArguments().getParcelable(KEY_STUB_INFO);
    if (!stubInfo.getPackageName().equals("com.facebook.katana")) {
      return false;
    }
    if (((InputListener) getActivity()).isReady()) {
      return false;
    }
    // At least one recorded install failure is required; a count of 0 blocks the upsell.
    if (installCounters.get().getInstallFails() < 1) {
      return false;
    }
    // Only offered on low-memory devices.
    if (!(deviceMemory.get().getTotalMemoryGb() <= 1.5F)) {
      return false;
    }

    try {
      // A scale factor of exactly -1.0 skips the bandwidth test. Otherwise the measured downstream
      // kbps is compared with the scale factor itself, so 200 against 150 kbps passes. A failed
      // measurement returns false.
      return timingFlags.get().getScaleFactor() == -1.0f
          || networkUtil.get().getDownstreamBandwidthKbps()
              <= timingFlags.get().getScaleFactor();
    } catch (NetworkUtil.DownstreamBandwithCheckException e) {
      return false;
    }
  }

  public long getAvailableStorageMb() {
    String path;
    // Measures the external storage directory at index 1 when media is mounted, and the internal
    // data directory otherwise.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      path = ExternalStorage.getExternalStorageDir(1).getPath();
    } else {
      path = Environment.getDataDirectory().getPath();
    }

    StatFs stats = new StatFs(path);
    // Both factors are long, so the product cannot overflow int. Integer division by 1,048,576
    // drops the remainder, so 4096-byte blocks times 300,000 give 1,228,800,000 bytes, which
    // becomes 1171 MB.
    return (stats.getBlockSizeLong() * stats.getAvailableBlocksLong()) / (1024 * 1024);
  }
}
