/*
 * Shows the install-or-update screen for one app and turns the user's choices into an install
 * request and flow analytics. There are three layouts: a redesigned one for packages
 * PackageChecker accepts, a v3 one when shouldUseV3Layout holds, and a legacy v2 one otherwise.
 * onCreateView, onStart, setupActions and several setters repeat that same three-way test, so each
 * branch only touches the views its layout bound and the rest stay null. onCreate must run first
 * because it builds appInfo, stubInfo and landingLogger from the arguments that newInstance
 * writes. The listener classes receive the fragment itself; the ones shown here read landingLogger
 * and set mobileDataChecked.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosState;
import com.facebook.oxygen.appmanager.ui.earlytos.TosUrlBuilder;
import com.facebook.oxygen.appmanager.ui.experiments.KatanaGate;
import com.facebook.oxygen.appmanager.ui.experiments.LoggingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.SizeFlags;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.localeselector.LocaleMapProvider;
import com.facebook.oxygen.appmanager.ui.localeselector.LocaleSelectorView;
import com.facebook.oxygen.appmanager.ui.preloadedapps.HeaderLayout;
import com.facebook.oxygen.appmanager.ui.util.PackageStateHelper;
import com.facebook.oxygen.appmanager.ui.util.ViewScaler;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.oxygen.common.updates.LifecycleRegistry;
import com.facebook.secure.html.SafeHtml;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

public class AppDetailsFragment extends InjectableFragment implements ConfigUpdateListener {
    /**
     * Parsed from the arguments in onCreate and package-private so listener classes can reach it;
     * setReferrer and setInstallSource write into it.
     */
    AppDetails appInfo;
    FlowParams stubInfo;
    /**
     * Created in onCreate from stubInfo; BackButtonListener logs through it directly, so it must
     * exist before any click handler fires.
     */
    FlowEventLogger landingLogger;

    /**
     * Each dependency is resolved lazily through get(), so nothing is looked up until a lifecycle
     * step or click first needs it.
     */
    private final Provider<FlowEventLoggerProvider> landingLoggerFactory = InjectorRegistry.getLazy(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this);
    private final Provider<PackageStateHelper> installStatusHelper = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_STATE_HELPER, this);
    private final Provider<LocaleMapProvider> localeProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.LOCALE_MAP_PROVIDER, this);
    private final Provider<DirectInstaller> stubCacheUpdater = InjectorRegistry.getLazy(BindingIds.BindingKeys.DIRECT_INSTALLER, this);
    private final Provider<LifecycleRegistry> lifecycleRegistry = com.facebook.inject.InjectorRegistry.getLazy(BindingIds.BindingKeys.LIFECYCLE_REGISTRY);
    private final Provider<SizeFlags> layoutWeightProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SIZE_FLAGS, this);
    private final Provider<TosUrlBuilder> urlBuilder = InjectorRegistry.getLazy(BindingIds.BindingKeys.TOS_URL_BUILDER, this);
    private final Provider<EarlyTosState> tosChecker = InjectorRegistry.getLazy(BindingIds.BindingKeys.EARLY_TOS_STATE, this);
    private final Provider<KatanaGate> redesignChecker = InjectorRegistry.getLazy(BindingIds.BindingKeys.KATANA_GATE, this);
    private final Provider<LoggingFlags> zeroRatingState = InjectorRegistry.getLazy(BindingIds.BindingKeys.LOGGING_FLAGS, this);

    /**
     * View references are filled in onCreateView, and which ones are non-null depends on the
     * layout branch taken there; for example, tosText and localeSelector are set only for the
     * legacy layout and backIcon only for the redesigned one.
     */
    private TextView titleText;
    private TextView subtitleText;
    private GlyphButton installButton;
    private CheckBox mobileDataCheckBox;
    private TextView tosText;
    private ImageView fbLogo;
    private HeaderLayout headerLayout;
    private LocaleSelectorView localeSelector;
    private GlyphButton notNowButton;
    private ImageView backIcon;
    private TextView freeTopText;
    private TextView appSizeText;
    /**
     * Chosen in styleInstallButton; setInstallButtonEnabled reuses it to restore the text when the
     * button is re-enabled.
     */
    private String installButtonLabel;
    private TextView freeBottomText;
    private ImageView pubIcon;
    private TextView viewDetailsText;

    /**
     * Allow overriding redesign appearance.
     * One of the following:
     * 0 - default
     * 1 - redesign off
     * 2 - redesign on
     */
    private int redesignOverride;

    /**
     * Packs all inputs into the argument bundle so they survive fragment recreation; onCreate,
     * onCreateView and showNotNowButton read them back by these exact keys, so renaming a key
     * means changing its reader too.
     */
    public static AppDetailsFragment newInstance(
            AppDetails appInfo,
            FlowParams stubInfo,
            boolean showBackButton,
            boolean useDialogStyle,
            int overrideRedesianUi) {
        AppDetailsFragment fragment = new AppDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("app_details", appInfo);
        arguments.putParcelable("stub_info", stubInfo);
        arguments.putBoolean("show_back_navigation", showBackButton);
        arguments.putBoolean("use_dialog_style", useDialogStyle);
        arguments.putInt("overrideRedesignUi", overrideRedesianUi);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appInfo = AppDetails.fromBundle(getArguments());
        // Both checks in readStubInfo throw NullPointerException when the arguments or the
        // stub_info entry are missing, which stops creation before landingLogger would be built
        // from a null value.
        stubInfo = readStubInfo(requireArguments());
        landingLogger = landingLoggerFactory.get().create(stubInfo);
        // When the key is absent the field keeps its default 0, so the gate decides.
        if (getArguments() != null && getArguments().containsKey("overrideRedesignUi")) {
            redesignOverride = getArguments().getInt("overrideRedesignUi", 0);
        }
    }

    /**
     * Example: an override of 2 returns true and an override of 1 returns false without consulting
     * the gate; only 0 asks redesignChecker, keyed by the installer package.
     */
    private boolean shouldUseV3Layout() {
        return redesignOverride == 0
                ? redesignChecker.get().isKatanaFlagOn(appInfo.getInstallerPackage())
                : redesignOverride == 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Branch order matters: a supported package always gets the redesigned layout, even if the
        // v3 gate or the override says otherwise.
        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            View view =
                    inflater.inflate(ResourceIds.LayoutRes.app_details_layout, container, false);

            fbLogo = (ImageView) findView(view, ResourceIds.IdRes.app_details_fb_logo);
            titleText = (TextView) findView(view, ResourceIds.IdRes.app_details_title_text);
            subtitleText = (TextView) findView(view, ResourceIds.IdRes.app_details_subtitle_text);
            notNowButton = (GlyphButton) findView(view, ResourceIds.IdRes.not_now_button);
            installButton = (GlyphButton) findView(view, ResourceIds.IdRes.app_install_button);
            mobileDataCheckBox = (CheckBox) findView(view, ResourceIds.IdRes.mobile_data_check_box);
            pubIcon = (ImageView) findView(view, ResourceIds.IdRes.app_details_pub_icon);
            viewDetailsText = (TextView) findView(view, ResourceIds.IdRes.app_details_view_details_text);
            freeBottomText = (TextView) findView(view, ResourceIds.IdRes.free_text_bottom);
            freeTopText = (TextView) findView(view, ResourceIds.IdRes.free_text_top);
            backIcon = (ImageView) findView(view, ResourceIds.IdRes.app_details_back_icon);

            return view;
        } else if (shouldUseV3Layout()) {
            View view = inflater.inflate(ResourceIds.LayoutRes.app_details_layout_v3, container, false);
            fbLogo = (ImageView) findView(view, ResourceIds.IdRes.app_details_fb_logo);
            titleText = (TextView) findView(view, ResourceIds.IdRes.app_details_title_text);
            subtitleText = (TextView) findView(view, ResourceIds.IdRes.app_details_subtitle_text);
            // Binds the install button and checkbox that setupActions needs; notNowButton stays
            // null here, and the v3 branch of setupActions does not call showNotNowButton.
            bindInstallButton(view);
            tintFbLogo();
            return view;
        } else {
            // Fallback to legacy app details screen
            View view = inflater.inflate(ResourceIds.LayoutRes.app_details_layout_v2, container, false);
            titleText = (TextView) findView(view, ResourceIds.IdRes.app_details_title_text);
            subtitleText = (TextView) findView(view, ResourceIds.IdRes.app_details_subtitle_text);
            installButton = (GlyphButton) findView(view, ResourceIds.IdRes.app_install_button);
            appSizeText = (TextView) findView(view, ResourceIds.IdRes.app_size);
            mobileDataCheckBox = (CheckBox) findView(view, ResourceIds.IdRes.mobile_data_check_box);
            headerLayout = (HeaderLayout) findView(view, ResourceIds.IdRes.base_header);
            localeSelector = (LocaleSelectorView) findView(view, ResourceIds.IdRes.app_details_locale_selector);
            notNowButton = (GlyphButton) findView(view, ResourceIds.IdRes.not_now_button);
            LinearLayout mainContentContainer = (LinearLayout) findView(view, ResourceIds.IdRes.main_content_container);

            // Dialog mode only changes the layout weights of the locale selector and the main
            // content; the views are the same.
            if (getArguments() != null && getArguments().getBoolean("use_dialog_style", false)) {
                applyDialogWeights(localeSelector, mainContentContainer);
            }

            // getSummaryResId is used as a color resource id here.
            view.setBackgroundColor(ContextCompat.getColor(getContext(), appInfo.getSummaryResId()));
            // tosText is bound only in this branch, so showTosIfNeeded (legacy only) can use it
            // directly, while onExit must null-check it.
            tosText = (TextView) findView(view, ResourceIds.IdRes.tos_details_text);

            return view;
        }
    }

    /**
     * Both views must sit directly in a LinearLayout, otherwise the LayoutParams casts throw
     * ClassCastException; the content gets the SizeFlags secondary limit and the selector gets the
     * primary limit as weights.
     */
    private void applyDialogWeights(
            LocaleSelectorView localeSelector,
            LinearLayout mainContentContainer) {
        LinearLayout.LayoutParams mainContentParams = (LinearLayout.LayoutParams) mainContentContainer.getLayoutParams();
        mainContentParams.weight = layoutWeightProvider.get().getSecondaryLimit();
        mainContentContainer.setLayoutParams(mainContentParams);

        LinearLayout.LayoutParams localeSelectorParams = (LinearLayout.LayoutParams) localeSelector.getLayoutParams();
        localeSelectorParams.weight = layoutWeightProvider.get().getPrimaryLimit();
        localeSelector.setLayoutParams(localeSelectorParams);
    }

    @Override
    public void onStart() {
        super.onStart();

        // setupActions runs before the logging below, so the logged checkbox value reflects
        // whatever state setupActions left the box in.
        setupActions();

        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            // This is the redesigned app details screen
            bindFbLogo();
            styleRedesignViews();
            logMobileDataCheck(UiEvents.onAppDetailsMbaFragmentShown);
            if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
                bindDetailsLink();
                // After this the details link is visible, so showZeroRatingTopText returns without
                // showing the top text.
                pubIcon.setVisibility(View.GONE);
            }
        } else if (shouldUseV3Layout()) {
            logMobileDataCheck(UiEvents.onAppDetailsV3FragmentShown);
            styleRedesignViews();
        } else {
            bindHeaderLayout();
            styleFallbackViews();
            logMobileDataInstall();
        }

        // The listener is registered only while the fragment is started and onStop removes it, so
        // onConfigsUpdated is not delivered to a stopped fragment; onStart can run several times,
        // and each run re-applies texts and listeners through setupActions.
        lifecycleRegistry.get().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleRegistry.get().removeListener(this);
    }

    /**
     * The checkbox is revealed only while early TOS is still pending for the installer package;
     * otherwise it keeps the visibility it has in the layout.
     */
    private void maybeShowMobileDataCheckbox() {
        if (tosChecker.get().isEarlyTosPending(appInfo.getInstallerPackage())) {
            showMobileDataCheckbox();
        }
    }

    private void showMobileDataCheckbox() {
        mobileDataCheckBox.setVisibility(View.VISIBLE);
        // Forces the box to checked only until the user has clicked it once; after that, a later
        // onStart re-running setupActions keeps the user's choice.
        if (!mobileDataChecked) {
            mobileDataCheckBox.setChecked(true);
        }
        mobileDataCheckBox.setText(getString(ResourceIds.StringRes.mobile_data_checkbox_text));
    }

    /**
     * Set to true by MobileDataCheckListener on any click and never reset here; it records that
     * the user touched the box, not the box's value.
     */
    boolean mobileDataChecked = false;

    final void setupActions() {
        // Without an attached activity nothing is wired up, so the views keep the state from the
        // layout or from an earlier run.
        if (getActivity() == null) {
            return;
        }

        // Attached in every branch, so each layout must have bound mobileDataCheckBox.
        mobileDataCheckBox.setOnClickListener(new MobileDataCheckListener(this));

        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            setTitleText();
            setUpdateSubtitle();
            setMobileDataText(appInfo.getVersionName());
            styleInstallButton();
            showNotNowButton();
        } else if (shouldUseV3Layout()) {
            setWelcomeTitle();
            setWelcomeSubtitle();
            setMobileDataText(appInfo.getVersionName());
            styleInstallButton();
        } else {
            maybeShowMobileDataCheckbox();
            // The legacy path passes versionName as the size text; setReferrer writes that same
            // field.
            setAppSize(appInfo.getVersionName());
            showNotNowButton();
            setTitleText();
            setSubtitleText();
            styleInstallButton();
            showTosIfNeeded();
        }
    }

    private void showNotNowButton() {
        // Missing arguments count as false.
        boolean showBackNavigation = getArguments() != null
                && getArguments().getBoolean("show_back_navigation");
        // Shown only when the helper's isPackageMissingAnd check passes with the back-navigation
        // flag; otherwise neither control is made visible or given a listener.
        if (!installStatusHelper.get().isPackageMissingAnd(appInfo.getInstallerPackage(), showBackNavigation)) {
            return;
        }

        View button;

        // The redesigned layout uses backIcon and the other layouts use the text button; both then
        // get the same visibility, logging and listener.
        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            backIcon.setVisibility(View.VISIBLE);
            button = backIcon;
        } else {
            notNowButton.setText(getString(ResourceIds.StringRes.not_now_button_text));
            button = notNowButton;
        }

        button.setVisibility(View.VISIBLE);
        landingLogger.logFlowEvent(UiEvents.onNotNowButtonShown);
        button.setOnClickListener(new BackButtonListener(this));
    }

    /**
     * Runs in a fixed order: record TOS acceptance if the footer was visible, then start the
     * install with the checkbox state, then log the click.
     */
    final void onExit() {
        // tosText is null outside the legacy layout, hence the null check.
        if (tosText != null && tosText.getVisibility() == View.VISIBLE) {
            recordTosDismissal();
        }
        notifyMobileDataChoice(mobileDataCheckBox.isChecked());
        logInstallButtonLabel(UiEvents.onInstallButtonClicked);
    }

    /**
     * Hands appInfo and the current isChecked() value of the mobile-data box to
     * DirectInstaller.install.
     */
    private void notifyMobileDataChoice(boolean value) {
        if (stubCacheUpdater != null) {
            stubCacheUpdater.get().install(getContext(), appInfo, value);
        }
    }

    /**
     * Legacy layout only; appSizeText and notNowButton are scaled here because that layout binds
     * them.
     */
    private void styleFallbackViews() {
        ViewScaler.scaleTextByAverage(getContext(), titleText);
        ViewScaler.scaleTextByAverage(getContext(), subtitleText);
        ViewScaler.scaleTextByAverage(getContext(), appSizeText);
        ViewScaler.scaleCheckBox(getContext(), mobileDataCheckBox);
        ViewScaler.scaleGlyphButton(getContext(), installButton);
        ViewScaler.scaleGlyphButton(getContext(), notNowButton);
    }

    /**
     * In the redesigned and v3 layouts the size is folded into the checkbox text; in the legacy
     * layout it goes to appSizeText, where null hides the text but keeps its space (INVISIBLE, not
     * GONE).
     */
    public void setAppSize(String appSize) {
        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            setMobileDataText(appSize);
        } else if (shouldUseV3Layout()) {
            setMobileDataText(appSize);
        } else {
            if (appSizeText == null) {
                return;
            }

            if (appSize == null) {
                appSizeText.setVisibility(View.INVISIBLE);
            } else {
                appSizeText.setText(appSize);
                appSizeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only stores the value in appInfo's versionName, which setupActions later passes on as the
     * size text; no view changes until something reads that field again.
     */
    public void setReferrer(String referrer) {
        appInfo.setVersionName(referrer);
    }

    public void setInstallButtonText(int resId) {
        installButton.setText(resId);
    }

    public void setInstallButtonLabel(String label) {
        installButton.setText(label);
    }

    /**
     * Enabling restores installButtonLabel, so this depends on styleInstallButton having run
     * first; disabling swaps in a per-package disabled text.
     */
    public void setInstallButtonEnabled(boolean enabled) {
        updateInstallButton(enabled, installButton, installButtonLabel);
    }

    private void updateInstallButton(boolean enabled, GlyphButton installBtn, String label) {
        installBtn.setEnabled(enabled);
        if (enabled) {
            installBtn.setText(label);
        } else if (appInfo.getInstallerPackage().equals("com.instagram.android") || appInfo.getInstallerPackage().equals("com.instagram.lite")) {
            installBtn.setText(ResourceIds.StringRes.install_button_disabled_text_ig);
        } else {
            installBtn.setText(ResourceIds.StringRes.install_button_disabled_text);
        }
    }


    /**
     * Only the redesigned layout binds freeTopText, freeBottomText and viewDetailsText, so other
     * layouts return at once. Each LoggingFlags check toggles one change on its own; for example,
     * if only isTracingEnabled is true, the button is relabeled and the title is left alone.
     */
    public void applyZeroRating(String sizeString) {
        if (!PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            return;
        }

        if (zeroRatingState.get().isDebugEnabled()) {
            setStubTitle(sizeString);
        }
        if (zeroRatingState.get().isTracingEnabled()) {
            setZeroRatingInstallLabel();
        }
        if (zeroRatingState.get().isCrashReportEnabled()) {
            showZeroRatingBottomText();
        }
        if (zeroRatingState.get().isMetricsEnabled()) {
            showZeroRatingTopText();
        }
    }

    private void showZeroRatingBottomText() {
        final String freeText;

        // Install wording when the package is missing, update wording otherwise; the top text and
        // the button label make the same choice.
        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            freeText = getString(ResourceIds.StringRes.zero_rating_install_free_text);
        } else {
            freeText = getString(ResourceIds.StringRes.zero_rating_update_free_text);
        }

        freeBottomText.setText(freeText);
        freeBottomText.setVisibility(View.VISIBLE);
    }

    private void showZeroRatingTopText() {
        // The top text is never shown while the details link is visible.
        if(viewDetailsText.getVisibility() == View.VISIBLE) {
            return;
        }

        final String freeText;

        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            freeText = getString(ResourceIds.StringRes.zero_rating_install_free_text);
        } else {
            freeText = getString(ResourceIds.StringRes.zero_rating_update_free_text);
        }

        freeTopText.setText(freeText);
        freeTopText.setVisibility(View.VISIBLE);
    }

    private void setZeroRatingInstallLabel() {
        final String newLabel;
        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            newLabel = getString(ResourceIds.StringRes.install_button_label_install_free);
        } else {
            newLabel = getString(ResourceIds.StringRes.install_button_label_update_free);
        }
        setInstallButtonLabel(newLabel);
    }

    private void setStubTitle(String appSizeString) {
        // Override title with app name and size
        mobileDataCheckBox.setVisibility(View.GONE);

        // Example: a missing package picks the install template, which is formatted with
        // getPackageName() and sizeString as its two arguments.
        final String formatString;

        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            formatString = getString(ResourceIds.StringRes.stub_message_title_install_appname_size);
        } else {
            formatString = getString(ResourceIds.StringRes.stub_message_tile_update_appname_size);
        }
        titleText.setText(
                StringFormatUtil.formatStrLocaleSafe(
                        formatString, appInfo.getPackageName(), appSizeString));
    }

    /**
     * The header gets the current appInfo before refreshing its logo, so the logo matches these
     * details.
     */
    private void bindHeaderLayout() {
        headerLayout.setAppDetails(appInfo);
        headerLayout.refreshHeaderLogo();
    }

    private void setTitleText() {
        // The helper receives both the update and the install template plus the installer package,
        // and formats the chosen one with getPackageName().
        final String title = installStatusHelper.get().formatChosenString(
                getString(ResourceIds.StringRes.stub_message_tile_update_appname),
                getString(ResourceIds.StringRes.stub_message_title_install_appname),
                appInfo.getInstallerPackage(),
                appInfo.getPackageName()
        );
        titleText.setText(title);
    }

    private void setSubtitleText() {
        // Same pattern as setTitleText, but with the plain update and install messages through
        // formatMeteredString.
        final String subtitle = installStatusHelper.get().formatMeteredString(
                getString(ResourceIds.StringRes.update_message),
                getString(ResourceIds.StringRes.install_message),
                appInfo.getInstallerPackage(),
                appInfo.getPackageName()
        );
        subtitleText.setText(subtitle);
    }

    private void styleInstallButton() {
        // get themed resources
        int colorRes = appInfo.getTitleResId();
        StateListDrawable buttonBg =
                (StateListDrawable) ContextCompat.getDrawable(getContext(), ResourceIds.DrawableRes.inverse_button_bg);
        String updateButton = getString(ResourceIds.StringRes.install_button_label_update);
        String installButton = getString(ResourceIds.StringRes.install_button_label_install);

        if (PackageChecker.isSupportedPackage(appInfo.getInstallerPackage())) {
            // Redesigned apps specify a state list drawable with a per-platform color
            colorRes = getInstallButtonColor(appInfo.getInstallerPackage());
            buttonBg = (StateListDrawable) ContextCompat.getDrawable(getContext(), ResourceIds.DrawableRes.inverse_button_bg_v2);
            updateButton = getString(ResourceIds.StringRes.install_button_label_update_v2);
            installButton = getString(ResourceIds.StringRes.install_button_label_install_v2);
        } else if (shouldUseV3Layout()) {
            // Shared definition for v3 install button color
            colorRes = ResourceIds.ColorRes.facebook_blue_60;
            buttonBg = (StateListDrawable) ContextCompat.getDrawable(getContext(), ResourceIds.DrawableRes.inverse_button_bg_v2);
            updateButton = getString(ResourceIds.StringRes.install_button_label_update_v2);
            installButton = getString(ResourceIds.StringRes.install_button_label_install_v2);
        }

        // Resolved before the null check, so a bad color id fails even when no drawable was
        // loaded.
        int colorResolved = ContextCompat.getColor(getContext(), colorRes);
        // use the resources to color shapes in the state list drawable
        if (buttonBg == null) {
            // Returning here also skips the click listener and installButtonLabel, so the button
            // is left without an action.
            return;
        }

        // The drawable needs at least two children, and the first two must be GradientDrawables or
        // the casts throw; both get the same color.
        Drawable[] radioArray =
                ((DrawableContainer.DrawableContainerState) buttonBg.getConstantState()).getChildren();
        // mutate() gives each child its own state, so the recolor does not change other drawables
        // loaded from the same resource.
        GradientDrawable unselectedGradientDrawable = (GradientDrawable) radioArray[0].mutate();
        GradientDrawable selectedGradientDrawable = (GradientDrawable) radioArray[1].mutate();
        unselectedGradientDrawable.setColor(colorResolved);
        selectedGradientDrawable.setColor(colorResolved);

        // set the custom background
        this.installButton.setBackground(buttonBg);

        // Log the install button label
        logInstallButtonLabel(UiEvents.onInstallButtonShown);

        // this. is needed because the local String installButton shadows the field in this method.
        this.installButton.setOnClickListener(new InstallClickListener(this));
        // Only the label is cached here; the button text itself is set elsewhere, for example by
        // setInstallButtonEnabled.
        installButtonLabel = installStatusHelper.get().chooseByPackageMissing(
                updateButton,
                installButton,
                appInfo.getInstallerPackage());
    }

    /**
     * Only replaces the field; landingLogger keeps the FlowParams it was created with in onCreate.
     */
    public void setStubInfo(FlowParams stubInfo) {
        this.stubInfo = stubInfo;
    }

    /**
     * Static so onCreate can call it with the raw arguments; each check throws
     * NullPointerException carrying the given message.
     */
    private static FlowParams readStubInfo(Bundle arguments) {
        Preconditions.checkNotNull(arguments, "Extras is null");
        FlowParams flowParams = arguments.getParcelable("stub_info");
        Preconditions.checkNotNull(flowParams, "Flow uuid is null");
        return flowParams;
    }

    private void logMobileDataInstall() {
        // Combines the locale map entries with the checkbox value; ImmutableMap.Builder.build
        // throws IllegalArgumentException if the locale map also holds the checkbox key.
        ImmutableMap.Builder<String, String> params = ImmutableMap.builder();
        if (localeProvider.get().getLocaleMap() != null) {
            params.putAll(localeProvider.get().getLocaleMap());
        }
        params.put("app_details_checkbox_value", String.valueOf(mobileDataCheckBox.isChecked()));
        landingLogger.logFlowEvent(UiEvents.onAppDetailsV2FragmentShown, params.build());
    }


    @Override
    public void onConfigsUpdated(Set<String> packagesBeingUpdated) {
        // Posting to the UI thread lets this be called from any thread; requireActivity throws
        // IllegalStateException once the fragment is detached, and the set of packages is not
        // used.
        requireActivity().runOnUiThread(new InstallRunnable(this));
    }

    private void showTosIfNeeded() {
        // The footer is shown only when isEarlyTosPending reports false; recordTosDismissal uses
        // the same condition.
        if (tosChecker.get().isEarlyTosPending(appInfo.getInstallerPackage())) {
            return;
        }
        setTosText(tosText);
        tosText.setVisibility(View.VISIBLE);
        landingLogger.logFlowEvent(UiEvents.onTosFooterShown);
    }

    private void setTosText(TextView textView) {
        // LinkMovementMethod makes the link spans in the text clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(buildTosText());
    }

    /**
     * Picks the template pair by installer package and fills in three links (terms, privacy, learn
     * more) whose URLs come from appInfo's subtitle, title and icon URL, each tagged with the same
     * tracking value; it then parses the HTML and swaps each URLSpan for a logging one.
     */
    private Spannable buildTosText() {
        int textId = 0;
        String termsOfServiceText = null;
        if (!"com.instagram.android".equals(appInfo.getInstallerPackage()) && !"com.instagram.lite".equals(appInfo.getInstallerPackage())) {
            textId = ResourceIds.StringRes.tos_dialog_text;
            termsOfServiceText = getString(ResourceIds.StringRes.tos_dialog_text_terms);
        } else {
            textId = ResourceIds.StringRes.tos_dialog_ig_text;
            termsOfServiceText = getString(ResourceIds.StringRes.tos_dialog_ig_text_terms);
        }
        // Each link is built by formatting html_url_link_builder with a URL and its visible text,
        // and the three links become the arguments of the chosen template.
        String formatArgs = getString(textId,
                getString(ResourceIds.StringRes.html_url_link_builder,
                        urlBuilder.get().appendTrackingParams(appInfo.getSubtitle(), "stubEarlyTOS2"),
                        termsOfServiceText),
                getString(ResourceIds.StringRes.html_url_link_builder,
                        urlBuilder.get().appendTrackingParams(appInfo.getTitle(), "stubEarlyTOS2"),
                        getString(ResourceIds.StringRes.tos_dialog_text_privacy)),
                getString(ResourceIds.StringRes.html_url_link_builder,
                        urlBuilder.get().appendTrackingParams(appInfo.getIconUrl(), "stubEarlyTOS2"),
                        getString(ResourceIds.StringRes.tos_dialog_text_learnmore)));
        // SafeHtml.fromHtml produces the URLSpans that linkifyUrls then rewraps.
        return linkifyUrls(new SpannableString(SafeHtml.fromHtml(formatArgs)));
    }

    private Spannable linkifyUrls(SpannableString res) {
        int len = res.length();
        for (URLSpan urlSpan : res.getSpans(0, len, URLSpan.class)) {
            // Start, end and flags are read before removeSpan because a removed span no longer
            // reports its position; the replacement keeps the same range and flags.
            int spanStart = res.getSpanStart(urlSpan);
            int spanEnd = res.getSpanEnd(urlSpan);
            int spanFlags = res.getSpanFlags(urlSpan);
            res.removeSpan(urlSpan);
            res.setSpan(wrapUrlSpan(urlSpan), spanStart, spanEnd, spanFlags);
        }
        return res;
    }

    private URLSpan wrapUrlSpan(URLSpan urlSpan) {
        String url = urlSpan.getURL();
        // The same URL is passed twice, together with the fragment.
        return new LoggingUrlSpan(this, url, url);
    }

    /**
     * Returns while TOS is still pending; otherwise logs earlyTosAccepted with empty params and
     * marks it accepted for the installer package.
     */
    private void recordTosDismissal() {
        if (tosChecker.get().isEarlyTosPending(appInfo.getInstallerPackage())) {
            return;
        }
        landingLogger.logFlowEvent(UiEvents.earlyTosAccepted, ImmutableMap.of());
        tosChecker.get().markEarlyTosAccepted(appInfo.getInstallerPackage());
    }

    /**
     * Used only by the v3 layout; skipped when detached because a color can't be resolved without
     * a context.
     */
    private void tintFbLogo() {
        // Tint the fb logo
        if (getContext() != null) {
            fbLogo.setColorFilter(
                    ContextCompat.getColor(getContext(), ResourceIds.ColorRes.facebook_blue_60));
        }
    }

    /**
     * Same pattern as setTitleText, but with a welcome template in place of the install one.
     */
    private void setWelcomeTitle() {
        final String updateFormatString =
                getString(ResourceIds.StringRes.stub_message_tile_update_appname);
        final String welcomeFormatString =
                getString(ResourceIds.StringRes.stub_message_title_welcome_appname);
        final String title =
                installStatusHelper.get().formatChosenString(
                        updateFormatString,
                        welcomeFormatString,
                        appInfo.getInstallerPackage(),
                        appInfo.getPackageName()
                );

        titleText.setText(title);
    }

    private void setWelcomeSubtitle() {
        // For a missing package the subtitle is hidden but keeps its space.
        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            subtitleText.setVisibility(View.INVISIBLE);
        } else {
            final String formatString = getString(ResourceIds.StringRes.update_message_without_appname);
            subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(formatString, appInfo.getPackageName()));
        }
    }

    /**
     * Example: a null size shows the generic checkbox text, and a non-null one is inserted into
     * the size template. Either way the box becomes visible and is ticked unless the user has
     * clicked it before.
     */
    private void setMobileDataText(String packageSize) {
        if (packageSize == null) {
            mobileDataCheckBox.setText(getString(ResourceIds.StringRes.mobile_data_checkbox_text));
        } else {
            final String formatString = getString(ResourceIds.StringRes.mobile_data_app_size_checkbox_text);
            mobileDataCheckBox.setText(StringFormatUtil.formatStrLocaleSafe(formatString, packageSize));
        }
        mobileDataCheckBox.setVisibility(View.VISIBLE);
        if (!mobileDataChecked) {
            mobileDataCheckBox.setChecked(true);
        }
    }

    /**
     * Logs only the checkbox value under app_details_checkbox_value; logMobileDataInstall adds the
     * locale entries on top for the legacy layout.
     */
    private void logMobileDataCheck(com.facebook.analytics2.logger.EventType eventCode) {
        ImmutableMap.Builder<String, String> mba_params =
                ImmutableMap.builder();
        mba_params.put("app_details_checkbox_value",
                String.valueOf(mobileDataCheckBox.isChecked()));
        landingLogger.logFlowEvent(eventCode,
                mba_params.build());
    }

    /**
     * v3 layout only; binds the two views setupActions needs and makes the button visible.
     */
    private void bindInstallButton(View container) {
        installButton = (GlyphButton) findView(container, ResourceIds.IdRes.app_install_button);
        mobileDataCheckBox = (CheckBox) findView(container, ResourceIds.IdRes.mobile_data_check_box);
        installButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the redesigned and v3 layouts, both of which bind all four views.
     */
    private void styleRedesignViews() {
        ViewScaler.scaleCheckBox(getContext(), mobileDataCheckBox);
        ViewScaler.scaleTextByAverage(getContext(), subtitleText);
        ViewScaler.scaleTextByAverage(getContext(), titleText);
        ViewScaler.scaleImageView(getContext(), fbLogo);
    }

    /**
     * appInfo.getRank() is used as a drawable resource id; one installer package also gets a fixed
     * 72 by 72 dp logo.
     */
    private void bindFbLogo() {
        Context context = getContext();
        if (context != null) {
            if (fbLogo != null) {
                fbLogo.setImageDrawable(
                        ContextCompat.getDrawable(context, appInfo.getRank()));
                if (appInfo.getInstallerPackage().equals("com.facebook.lite")) {
                    ViewScaler.setImageSizeDp(context, fbLogo, 72, 72);
                }
            }

        }
    }

    /**
     * A missing package gets a per-package install description; otherwise the subtitle is the
     * update message formatted with getPackageName().
     */
    private void setUpdateSubtitle() {
        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            setInstallSubtitle(appInfo.getInstallerPackage());
        } else {
            final String formatString = getString(ResourceIds.StringRes.update_message);
            subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(formatString, appInfo.getPackageName()));
        }
    }

    /**
     * Maps the package name to an index, then the index to a text. Indexes 2 and 3 share one text,
     * and an unlisted name maps to -1 and falls to the default, the only case that inserts
     * getPackageName().
     */
    private void setInstallSubtitle(String packageName) {
        int i;
        switch (packageName) {
            case "com.instagram.android":
                i = 2;
                break;
            case "com.facebook.katana":
                i = 0;
                break;
            case "com.facebook.lite":
                i = 1;
                break;
            case "com.facebook.orca":
                i = 4;
                break;
            case "com.instagram.lite":
                i = 3;
                break;
            default:
                i = -1;
                break;
        }
        switch (i) {
            case 0:
                String fb4aText = getString(ResourceIds.StringRes.fb4a_install_description);
                subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(fb4aText));
                return;
            case 1:
                String liteText = getString(ResourceIds.StringRes.lite_install_description);
                subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(liteText));
                return;
            case 2:
            case 3:
                String igText = getString(ResourceIds.StringRes.ig_install_description);
                subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(igText));
                return;
            case 4:
                String messengerText = getString(ResourceIds.StringRes.messenger_install_description);
                subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(messengerText));
                return;
            default:
                String installText = getString(ResourceIds.StringRes.install_message);
                subtitleText.setText(StringFormatUtil.formatStrLocaleSafe(installText, appInfo.getPackageName()));
                return;
        }
    }

    /**
     * One package gets the blue_55 color, two share blue_50, and every other package gets blue_60.
     */
    private int getInstallButtonColor(String packageName) {
        if (packageName.equals("com.facebook.orca")) {
            return ResourceIds.ColorRes.facebook_blue_55;
        } else if (!packageName.equals("com.instagram.android") && !packageName.equals("com.instagram.lite")) {
            return ResourceIds.ColorRes.facebook_blue_60;
        } else {
            return ResourceIds.ColorRes.facebook_blue_50;
        }
    }

    /**
     * Logs install_button_text as install when the package is missing and update otherwise; used
     * both when the button is styled and in onExit.
     */
    private void logInstallButtonLabel(com.facebook.analytics2.logger.EventType eventCode) {
        String installOrNot = "install";
        if (installStatusHelper.get().isPackageMissing(appInfo.getInstallerPackage())) {
            installOrNot = "install";
        } else {
            installOrNot = "update";
        }
        landingLogger.logFlowEvent(eventCode, ImmutableMap.of("install_button_text", installOrNot));
    }

    /**
     * Only stores the text in appInfo's sizeText; no view is updated here.
     */
    public void setInstallSource(String approximateSourceSize) {
        appInfo.setSizeText(approximateSourceSize);
    }

    /**
     * Redesigned layout only, where viewDetailsText is bound; once the link is visible it also
     * suppresses showZeroRatingTopText.
     */
    private void bindDetailsLink() {
        viewDetailsText.setVisibility(View.VISIBLE);
        viewDetailsText.setOnClickListener(new ViewDetailsClickListener(this));
    }
}
