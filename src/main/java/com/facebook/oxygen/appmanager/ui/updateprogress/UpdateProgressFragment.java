/*
 * Shows download and install progress for one app in either a v2 or a classic layout, and hands
 * its views to an InstallProgressDisplayHelper that drives the progress bar, status text and
 * network buttons. onCreate reads the arguments and builds the event logger and the
 * InstallProgressUpdater; onCreateView inflates a layout, looks up its views and calls
 * updateProgressUi to fill them. The host then calls bindProgress to start a
 * SingleUpdateProgressTracker that feeds the updater, stopProgress to shut it down and
 * getProgressSnapshot to read from it. The v2 layout can also show a bundled-app upsell, whose
 * buttons are handled by two listener classes, and an auto-start toast posted once on uiHandler.
 */
package com.facebook.oxygen.appmanager.ui.updateprogress;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.R;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.ui.appdetails.PackageChecker;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.crossinstall.CrossInstaller;
import com.facebook.oxygen.appmanager.ui.experiments.ToggleFlagsB;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.preloadedapps.HeaderLayout;
import com.facebook.oxygen.appmanager.ui.progress.DownloadProgress;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressDisplayHelper;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressUpdater;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressUpdaterProvider;
import com.facebook.oxygen.appmanager.ui.progress.ProgressStore;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTracker;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory;
import com.facebook.oxygen.appmanager.ui.util.PackageStateHelper;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.google.common.base.Preconditions;

public class UpdateProgressFragment extends InjectableFragment {

  private TextView cancelView;
  private TextView titleView;
  private TextView subtitleView;
  private TextView informationView;
  private TextView percentageView;
  protected AppDetails appDetails;
  private ProgressBar progressBar;
  private HeaderLayout headerLayout;
  private GlyphButton mobileDataButton;
  private GlyphButton networkButton;
  private LinearLayout installFailureView;
  /**
   * Only the v2 layout has this view; with the classic layout it stays null, which
   * showBundledUpsell checks. It is package-private so the upsell listeners can hide it.
   */
  LinearLayout bundledUpsellView;
  private GlyphButton upsellInstallButton;
  private ImageView upsellCloseButton;
  /**
   * Root of the separately inflated bundle_toast view, which BundledUpsellInstallListener shows as
   * a custom toast.
   */
  LinearLayout toastLayout;
  private TextView toastTextView;
  private ImageView logoView;
  private TextView upsellTitleView;
  private TextView upsellSubtitleView;
  private ImageView upsellLogoView;
  /**
   * Read from the "overrideRedesignUi" argument; it stays 0 when that argument is absent.
   */
  private int redesignOverride;

  private FlowParams stubInfo;
  FlowEventLogger eventLogger;

  /**
   * BundledUpsellInstallListener passes this on when it starts the companion install.
   */
  boolean allowMetered;

  /**
   * This service and the injected services below are resolved lazily on their first get() call,
   * not when the fragment is constructed.
   */
  private final Provider<InstallProgressUpdaterProvider> progressBinderProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.INSTALL_PROGRESS_UPDATER_PROVIDER,
              this);

  private final Provider<SingleUpdateProgressTrackerFactory> progressTrackerProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.SINGLE_UPDATE_PROGRESS_TRACKER_FACTORY,
              this);

  private final Provider<ConnectivityManager> connectivityManagerProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.CONNECTIVITY_MANAGER,
              this);

  private final Provider<InstallProgressDisplayHelper> installProgressHelperProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.INSTALL_PROGRESS_DISPLAY_HELPER,
              this);

  private final Provider<PackageStateHelper> stubInstallChecker =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.PACKAGE_STATE_HELPER,
              this);

  final Provider<ProgressStore> progressKeys =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.PROGRESS_STORE,
              this);

  private final Provider<ToggleFlagsB> autoStartGate =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.TOGGLE_FLAGS_B,
              this);

  final Provider<CrossInstaller> crossInstallProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.CROSS_INSTALLER,
              this);

  final Provider<SharedPreferences> sharedPreferences =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.SHARED_PREFERENCES,
              this);

  private final Provider<CountersStore> analyticsLogger =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.COUNTERS_STORE,
              this);

  private final Provider<LocalApkManager> localApkChecker =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.LOCAL_APK_MANAGER,
              this);

  private final Provider<FlowEventLoggerProvider> landingLoggerProvider =
      InjectorRegistry.getLazy(
              com.facebook.bindings.BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER,
              this);

  /**
   * Null until bindProgress receives a non-null UpdateInfo; stopProgress and getProgressSnapshot
   * both check for that.
   */
  private SingleUpdateProgressTracker progressTracker;
  private InstallProgressUpdater progressBinder;
  /**
   * A Handler built with no arguments uses the looper of the thread that constructs the fragment;
   * here it only carries the delayed auto-start toast.
   */
  private final Handler uiHandler = new Handler();

  /**
   * overrideRedesignUi is interpreted by shouldUseRedesign: 0 follows the package check and 2
   * forces v2.
   */
  public static UpdateProgressFragment
            newInstance(
                    FlowParams stubInfo,
                    AppDetails appDetails,
                    int overrideRedesignUi,
                    boolean allowMetered) {

    UpdateProgressFragment fragment = new UpdateProgressFragment();

    Bundle args = new Bundle();
    args.putParcelable("app_details", appDetails);
    args.putParcelable("stub_info", stubInfo);
    args.putInt("overrideRedesignUi", overrideRedesignUi);
    args.putBoolean("allow_metered", allowMetered);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws NullPointerException if the fragment was not created through newInstance.
    Bundle args = Preconditions.checkNotNull(getArguments());

    appDetails = AppDetails.fromBundle(args);
    stubInfo = args.getParcelable("stub_info");
    // When the key is missing, redesignOverride keeps its default of 0.
    if (getArguments() != null && getArguments().containsKey("overrideRedesignUi")) {
      this.redesignOverride = getArguments().getInt("overrideRedesignUi", 0);
    }
    eventLogger = landingLoggerProvider.get().create(stubInfo);
    // getBoolean yields false when the key is absent, so metered downloads are off unless
    // requested.
    allowMetered = args.getBoolean("allow_metered");

    // The updater is created from the display helper here, and bindProgress later passes it to the
    // tracker, so bindProgress relies on onCreate having run.
    progressBinder = progressBinderProvider.get().get(installProgressHelperProvider.get());
  }

  @Override
  public void onResume() {
    super.onResume();
    // The progress bar is looked up in onCreateView, which runs before onResume; the focus event
    // makes accessibility services announce it again on each resume.
    announceProgress();
  }

  @Override
  public void onPause() {
    super.onPause();
    // A null token removes every pending callback, cancelling an auto-start toast that has not
    // fired yet. Because updateProgressUi has already reset the intent extra, a cancelled toast is
    // not scheduled again.
    uiHandler.removeCallbacksAndMessages(null);
  }

  // 0 follows the package check, 2 forces the redesigned layout.
  private boolean shouldUseRedesign() {
    // Any nonzero value other than 2 returns false.
    if (redesignOverride == 0) {
      return PackageChecker.isSupportedPackage(appDetails.getInstallerPackage());
    } else {
      return redesignOverride == 2;
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater layoutInflater,
      ViewGroup viewGroup,
      Bundle savedInstanceState) {
    // Because the package check is ORed in, the override only matters for unsupported installers.
    // For those, 2 selects v2 and any other value selects the classic layout, while a supported
    // installer gets v2 for every override value. updateProgressUi repeats this test.
    if (PackageChecker.isSupportedPackage(appDetails.getInstallerPackage())
        || shouldUseRedesign()) {
      View view = layoutInflater.inflate(
          R.layout.update_progress_layout_v2,
          viewGroup,
          false);

      logoView = (ImageView) findView(view, R.id.update_fb_logo);
      cancelView =
          (TextView) findView(view, R.id.update_progress_cancel);
      titleView =
          (TextView) findView(view, R.id.update_title_text);
      subtitleView =
          (TextView) findView(view, R.id.update_subtitle_text);
      informationView =
          (TextView) findView(view, R.id.update_progress_information);
      percentageView =
          (TextView) findView(view, R.id.update_progress_percentage);
      progressBar =
          (ProgressBar) findView(view, R.id.update_progress);
      mobileDataButton =
          (GlyphButton) findView(view, R.id.update_progress_mobile_button);
      networkButton =
          (GlyphButton) findView(view, R.id.update_progress_network_button);

      bundledUpsellView = (LinearLayout) findView(view, R.id.bundled_upsell_view);

      upsellInstallButton = (GlyphButton) findView(view, R.id.bundled_upsell_install_button);

      upsellCloseButton = (ImageView) findView(view, R.id.bundled_upsell_close_button);

      upsellLogoView = (ImageView) findView(view,R.id.bundled_upsell_logo);

      upsellTitleView = (TextView) findView(view, R.id.bundled_upsell_title);

      upsellSubtitleView = (TextView) findView(view, R.id.bundled_upsell_subtitle);

      // The container is passed only for layout parameters and the view is not attached, so it can
      // later become a Toast's view.
      View toastView = layoutInflater.inflate(
          R.layout.bundle_toast,
          viewGroup,
          false);

      toastLayout =
          (LinearLayout) findView(toastView, R.id.bundle_toast_layout_root);

      toastTextView = (TextView) findView(toastView, R.id.bundle_toast_text);

      installFailureView = (LinearLayout) findView(view, R.id.install_failure_view);

      updateProgressUi();

      eventLogger.logFlowEvent(com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents.onUpdateProgressV2FragmentShown);

      return view;
    }

    // Classic layout: headerLayout is set only here, while the logo, upsell, toast and
    // install-failure views stay null and reach bindViews as null.
    View view = layoutInflater.inflate(
        R.layout.update_progress_layout,
        viewGroup,
        false);

    cancelView =
        (TextView) findView(view, R.id.update_progress_cancel);
    titleView =
        (TextView) findView(view, R.id.update_title_text);
    subtitleView =
        (TextView) findView(view, R.id.update_subtitle_text);
    informationView =
        (TextView) findView(view, R.id.update_progress_information);
    percentageView =
        (TextView) findView(view, R.id.update_progress_percentage);
    progressBar =
        (ProgressBar) findView(view, R.id.update_progress);
    headerLayout =
        (HeaderLayout) findView(view, R.id.base_header);
    mobileDataButton =
        (GlyphButton) findView(view, R.id.update_progress_mobile_button);
    networkButton =
        (GlyphButton) findView(view, R.id.update_progress_network_button);

    // getSummaryResId is used as a color resource for the whole screen background.
    view.setBackgroundColor(
        ContextCompat.getColor(getContext(), appDetails.getSummaryResId()));

    updateProgressUi();

    eventLogger.logFlowEvent(com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents.onUpdateProgressFragmentShown);

    return view;
  }

  /**
   * Mutates the views found in onCreateView, so it must run after they are looked up; it is called
   * again each time the view is recreated.
   */
  private void updateProgressUi() {
    if (PackageChecker.isSupportedPackage(appDetails.getInstallerPackage())
        || shouldUseRedesign()) {
      bindLogo();
    } else {
      headerLayout.setAppDetails(appDetails);
      headerLayout.refreshHeaderLogo();
    }

    bindTextStyles();

    String titleText;
    // Title priority: a local APK setup comes first, then a missing installer package, then the
    // default update title; the status branches below repeat this order.
    if (localApkChecker.get().isEnabledFor(appDetails.getInstallerPackage())) {
      titleText = getString(R.string.update_title_setting_up_text);
    } else if (stubInstallChecker.get().isPackageMissing(appDetails.getInstallerPackage())) {
      titleText = getString(R.string.update_title_no_stub_install_text);
    } else {
      titleText = getString(R.string.update_title_text);
    }

    titleView.setText(titleText);

    String subtitleText =
        getString(R.string.update_network_status_text);

    subtitleView.setText(subtitleText);

    String mobileDataButtonText =
        getString(R.string.update_use_mobile_data_button_text);

    mobileDataButton.setText(mobileDataButtonText);

    int progressBarColor = ContextCompat.getColor(getContext(), R.color.fb4a_progress_color);
    // The same color tints both the indeterminate drawable and the determinate progress, so both
    // bar modes look alike.
    progressBar.getIndeterminateDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
    progressBar.setProgressTintList(ColorStateList.valueOf(progressBarColor));

    // The helper receives every view, including null upsell and failure views in the classic
    // layout, together with stubInfo.
    installProgressHelperProvider.get().bindViews(
        titleView,
        progressBar,
        cancelView,
        informationView,
        percentageView,
        subtitleView,
        mobileDataButton,
        networkButton,
        bundledUpsellView,
        installFailureView,
        stubInfo
    );

    // Only one status branch runs. With a local APK or a missing package, the no-network state is
    // not shown even without an active network, and when no branch applies, no status text is set
    // here.
    if (localApkChecker.get().isEnabledFor(appDetails.getInstallerPackage())) {
      installProgressHelperProvider.get().setMode(
          InstallProgressDisplayHelper.Mode.INSTALLING
      );
      installProgressHelperProvider.get().setStatusText(
          getString(R.string.appmanager_localapk_setup_text)
      );
    } else if (stubInstallChecker.get().isPackageMissing(appDetails.getInstallerPackage())) {
      String preparingToInstallText =
          getString(R.string.appmanager_install_progress_preparing_to_install);

      installProgressHelperProvider.get().setStatusText(preparingToInstallText);
    } else if (connectivityManagerProvider.get().getActiveNetworkInfo() == null) {
      installProgressHelperProvider.get().setStatusText(
          getString(R.string.appmanager_install_progress_downloading_waiting_network)
      );

      titleView.setText(
          R.string.update_no_network_connection_title_text);

      subtitleView.setVisibility(View.VISIBLE);
      subtitleView.setText(
          getString(R.string.update_no_network_connection_subtitle_text));

      installProgressHelperProvider.get().showNoNetwork(networkButton, installFailureView);
    }

    // Without a version name, progress is shown as a size rather than a percentage.
    if (appDetails.getVersionName() == null) {
      installProgressHelperProvider.get().setProgressDisplayStyle(InstallProgressDisplayHelper.ProgressDisplayStyle.SIZE);
    } else {
      installProgressHelperProvider.get().setProgressDisplayStyle(InstallProgressDisplayHelper.ProgressDisplayStyle.PERCENTAGE);
    }

    // When the fragment is not attached to an activity, the auto-start toast is not considered at
    // all.
    if (getActivity() == null) {
      return;
    }

    if (getActivity().getIntent().getBooleanExtra("auto_start_stub", false)) {
      scheduleAutoStartToast();
      // Resetting the extra on the activity's intent means a later updateProgressUi call with the
      // same intent does not schedule the toast again.
      getActivity().getIntent().putExtra("auto_start_stub", false);
    }
  }

  private void bindTextStyles() {
    ViewScaler.scaleTextByAverage(getContext(), titleView);
    ViewScaler.scaleTextByAverage(getContext(), subtitleView);
    ViewScaler.scaleTextByAverage(getContext(), percentageView);
    ViewScaler.scaleTextByAverage(getContext(), informationView);
    ViewScaler.scaleTextByAverage(getContext(), cancelView);
    ViewScaler.scaleGlyphButton(getContext(), mobileDataButton);
    ViewScaler.scaleGlyphButton(getContext(), networkButton);
  }

  /**
   * The listener is set even when progressInfo is null. A tracker is created only for non-null
   * info, and it reports changes to the progressBinder built in onCreate.
   */
  public void bindProgress(
      UpdateInfo progressInfo,
      InstallProgressDisplayHelper.InstallProgressListener progressSubscription) {
    installProgressHelperProvider.get().setListener(progressSubscription);

    if (progressInfo != null) {
      this.progressTracker =
          progressTrackerProvider.get().create(progressInfo);

      progressTracker.startTrackingChanges(progressBinder);
    }
  }

  /**
   * Does nothing when bindProgress never created a tracker.
   */
  public void stopProgress() {
    if (progressTracker != null) {
      progressTracker.onShutdown();
    }
  }

  public void announceProgress() {
    progressBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
  }

  /**
   * Returns null until bindProgress has created a tracker.
   */
  public DownloadProgress getProgressSnapshot() {
    if (progressTracker == null) {
      return null;
    }

    return progressTracker.getDownloadProgressItem();
  }

  /**
   * logoView is null in the classic layout and getContext is null after detach; either one makes
   * this a no-op.
   */
  private void bindLogo() {
    Context context = getContext();
    if (context == null || logoView == null) {
      return;
    }

    logoView.setImageDrawable(
        ContextCompat.getDrawable(context, appDetails.getIconResId()));

    // For the lite installer the logo is first set to 72 by 72 dp, then scaled like every other
    // logo.
    if (appDetails.getInstallerPackage().equals("com.facebook.lite")) {
      ViewScaler.setImageSizeDp(context, logoView, 72, 72);
    }

    ViewScaler.scaleImageView(context, logoView);
  }

  /**
   * In the classic layout bundledUpsellView is null, so the only effect is incrementing the
   * "/bundledapp/view/success" counter.
   */
  public void showBundledUpsell(String packageLabel) {
    if (bundledUpsellView == null) {
      analyticsLogger.get().incrementCounter("/bundledapp/view/success");
      return;
    }

    analyticsLogger.get().incrementCounter("/bundledapp/view/failed");

    String title;
    String subtitle;
    String buttonText;
    String toastText;
    int iconDrawableRes;
    // An installer of com.facebook.katana selects the bundled_upsell_messenger strings with
    // orca_neue_logo, and com.facebook.orca selects the bundled_upsell_facebook strings with
    // f_logo_blue. Any other installer returns here after the counter was already incremented,
    // leaving the upsell views unbound.
    if ("com.facebook.katana".equals(appDetails.getInstallerPackage())) {
      title = getString(R.string.bundled_upsell_messenger_default_title_text);
      subtitle = getString(R.string.bundled_upsell_messenger_default_subtitle_text);
      // packageLabel fills the placeholder in the install button text.
      buttonText = StringFormatUtil.formatStrLocaleSafe(
          getString(R.string.bundled_upsell_messenger_default_install_button_text),
          packageLabel);
      toastText =
          getString(R.string.bundled_upsell_messenger_default_install_toast_text);
      iconDrawableRes = R.drawable.orca_neue_logo;
    } else if ("com.facebook.orca".equals(appDetails.getInstallerPackage())) {
      title = getString(R.string.bundled_upsell_facebook_default_title_text);
      subtitle = getString(R.string.bundled_upsell_facebook_default_subtitle_text);
      buttonText = StringFormatUtil.formatStrLocaleSafe(
          getString(R.string.bundled_upsell_facebook_default_install_button_text),
          packageLabel);
      toastText =
          getString(R.string.bundled_upsell_facebook_default_install_toast_text);
      iconDrawableRes = R.drawable.f_logo_blue;
    } else {
      return;
    }

    upsellTitleView.setText(title);
    upsellSubtitleView.setText(subtitle);
    // Sets the text of the separate toast view that BundledUpsellInstallListener shows later.
    toastTextView.setText(toastText);
    upsellLogoView.setImageDrawable(
        ContextCompat.getDrawable(getContext(), iconDrawableRes));

    upsellInstallButton.setText(buttonText);
    // New listeners are attached on each call; when clicked, both read this fragment's
    // package-private fields.
    upsellInstallButton.setOnClickListener(new BundledUpsellInstallListener(this));
    upsellCloseButton.setOnClickListener(new BundledUpsellCloseListener(this));
  }

  private void scheduleAutoStartToast() {
    // The toast is scheduled only when the ToggleFlagsB gate's isPrefetchEnabled returns true.
    if (!autoStartGate.get().isPrefetchEnabled()) {
      return;
    }

    // The 500 ms delay runs on uiHandler, so onPause can still cancel the toast before it appears.
    uiHandler.postDelayed(new AutoStartToastRunnable(this), 500L);
  }

  /**
   * Called from AutoStartToastRunnable on uiHandler's looper. The layout is inflated with no
   * parent because it becomes the toast's own view.
   */
  final void showAutoStartToast() {
    View toastView = LayoutInflater.from(getContext()).inflate(
        R.layout.auto_start_toast,
        null
    );

    Toast toast = new Toast(getContext());
    // The toast is full width at the bottom and lifted 24 pixels, the same placement the bundled
    // upsell toast uses.
    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 24);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(toastView);
    toast.show();
    eventLogger.logFlowEvent(com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents.onAutostartToastShown);
  }
}
