/*
 * Builds a confirmation dialog for cancelling an install or update. The title and message come
 * from the arguments. The button labels are formatted with INSTALL or UPDATE, depending on whether
 * the package named in FlowParams is currently missing. The primary button goes to
 * ActionClickListener and the secondary to ActionDismissListener with the host activity. A
 * tertiary upsell button is added only when shouldShowLiteUpsell passes a chain of checks on
 * flags, the activity, the package, a counter, memory and bandwidth. Showing that button is logged
 * through the FlowEventLogger created in onCreate, and the host activity is expected to implement
 * LoadingCallback.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.experiments.TimingFlags;
import com.facebook.oxygen.appmanager.ui.installtracking.InstallCounters;
import com.facebook.oxygen.appmanager.ui.installtracking.ReferrerLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.InputListener;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.LoadingCallback;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.util.PackageStateHelper;
import com.facebook.oxygen.common.fragment.DispatchingFragment;
import com.facebook.oxygen.common.util.memory.DeviceMemory;
import com.facebook.oxygen.common.util.network.NetworkUtil;

public class CancelUpdateDialogFragment extends DispatchingFragment {
  /**
   * The description comes before the title in this signature, which is the reverse of how the
   * dialog shows them.
   */
  public static CancelUpdateDialogFragment newInstance(
      String description, String title, FlowParams stubInfo) {
    CancelUpdateDialogFragment fragment = new CancelUpdateDialogFragment();
    Bundle args = new Bundle();
    args.putString("message", description);
    args.putString("title", title);
    args.putParcelable("stub_info", stubInfo);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Each provider is resolved per call through get(), so the upsell checks read current flag and
   * counter values every time the dialog is built.
   */
  private final Provider<InstallCounters> installCounters =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_COUNTERS, this);

  private final Provider<TimingFlags> timingFlags =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.TIMING_FLAGS, this);

  private final Provider<DeviceMemory> deviceMemory =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_MEMORY, this);

  private final Provider<NetworkUtil> networkUtil =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NETWORK_UTIL, this);

  private final Provider<FlowEventLoggerProvider> flowEventLoggerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);

  private final Provider<PackageStateHelper> packageStateHelper =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_STATE_HELPER, this);

  private FlowEventLogger flowEventLogger;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlowParams stubInfo = getArguments().getParcelable("stub_info");
    // The logger is created once from the stub_info argument, and the upsell-shown log in
    // onCreateDialog depends on it already being set.
    flowEventLogger = flowEventLoggerProvider.get().create(stubInfo);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FragmentActivity activity = getActivity();
    // Verifies the host type before the activity is handed to ActionDismissListener and
    // CancelUpsellClickListener.
    com.facebook.common.checks.Checks.checkCondition(activity instanceof LoadingCallback);
    final InstallDownloadDialog dialog = new InstallDownloadDialog(activity);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    dialog.setTitle(getArguments().getString("title"));
    dialog.setDescription(getArguments().getString("message"));

    FlowParams stubInfo = getArguments().getParcelable("stub_info");
    // A missing package means nothing is installed yet, so the flow is a fresh install; otherwise
    // it is an update. For example, an installed package yields "UPDATE", which fills the
    // placeholder in both button templates.
    String action =
        packageStateHelper.get().isPackageMissing(stubInfo.getPackageName()) ? "INSTALL" : "UPDATE";
    dialog.setPrimaryText(
        StringFormatUtil.formatStrLocaleSafe(
            getString(R.string.appmanager_cancel_update_dialog_continue_button), action));
    dialog.setSecondaryText(
        StringFormatUtil.formatStrLocaleSafe(
            getString(R.string.appmanager_cancel_update_dialog_cancel_button), action));

    dialog.setPrimaryClickListener(new ActionClickListener(this));
    dialog.setSecondaryClickListener(new ActionDismissListener(this, activity));

    // The tertiary button and its listener exist only when the upsell applies; otherwise the
    // dialog keeps its two buttons.
    if (shouldShowLiteUpsell()) {
      dialog.setTertiaryText(R.string.appmanager_try_facebook_lite);
      dialog.setTertiaryClickListener(new CancelUpsellClickListener(this, activity));
      // The fixed referrer tag lets this on-cancel upsell be told apart from the one on the
      // install-failure dialog.
      ReferrerLogger.logWithReferrer(
          UiEvents.tryFbliteButtonShown,
          "fb4a_stub_upsell_on_cancel",
          flowEventLogger);
    }
    return dialog;
  }

  /**
   * Whether the Facebook Lite button is offered in the cancel dialog.
   */
  private boolean shouldShowLiteUpsell() {
    // The checks run in order and the first one that fails returns false, so with the backoff flag
    // off nothing else is queried.
    if (!timingFlags.get().isBackoffEnabled()) {
      return false;
    }
    // The activity type is checked before the cast to InputListener further down.
    if (!(getActivity() instanceof InputListener)) {
      return false;
    }
    FlowParams stubInfo = getArguments().getParcelable("stub_info");
    // The upsell applies to exactly one hard-coded package name and to no other flow.
    if (!stubInfo.getPackageName().equals("com.facebook.katana")) {
      return false;
    }
    // Once the InputListener reports ready, no upsell is offered.
    if (((InputListener) getActivity()).isReady()) {
      return false;
    }
    // Requires getInstallCancels to be at least 1, so a count of 0 blocks the button.
    if (installCounters.get().getInstallCancels() < 1) {
      return false;
    }
    // Only offered on low-memory devices.
    if (!(deviceMemory.get().getTotalMemoryGb() <= 1.5F)) {
      return false;
    }

    try {
      // A scale factor of exactly -1.0 skips the bandwidth test. Otherwise the measured downstream
      // kbps must be at or below the getDelayMs value, so 300 kbps against 500 passes. A failed
      // bandwidth measurement means no upsell.
      return timingFlags.get().getScaleFactor() == -1.0f
          || networkUtil.get().getDownstreamBandwidthKbps()
              <= timingFlags.get().getDelayMs();
    } catch (NetworkUtil.DownstreamBandwithCheckException e) {
      return false;
    }
  }
}
