/*
 * Shows two switches for a package's update preferences, auto-update and update-available, whose
 * labels include the app's label and which are disabled when the view model reports the package as
 * restricted. State lives in an AppSettingsViewModel scoped to this fragment. Each onResume starts
 * an asynchronous settings load whose result goes to SettingsRefreshCallback, and syncSwitchStates
 * copies the view model's values onto the switches. updateSwitchColors tints each switch from its
 * checked state and the restriction, and logSwitchToggle records switch clicks with the new state.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents.AppInfoEventParams;
import com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppSettingsViewModel;
import com.facebook.oxygen.appmanager.ui.appinfo.viewmodel.AppSettingsViewModelFactory;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.extras.Extras;

public class AppInfoUpdatePreferencesFragment extends AppInfoBaseFragment {
    public enum SwitchType {
        AutoUpdatesPreferences,
        UpdateAvailablePreference
    }

    /**
     * Factory handed to ViewModelProvider in onCreate to build the view model.
     */
    private final Provider<AppSettingsViewModelFactory> viewModelProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.VIEW_MODEL_FACTORY_PROVIDER_ID, this);

    /**
     * Supplies the builder that runs loadSettingsAsync in fetchFirstPartySettings.
     */
    private final Provider<FluentCallbacks> settingsRequestProvider =
            InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);

    /**
     * Package-private like the two switches, so other classes in this package can read them; the
     * switches are null until onCreateView, and every use null-checks them.
     */
    AppSettingsViewModel viewModel;
    Switch autoUpdateSwitch;
    Switch updateAvailableSwitch;

    public static AppInfoUpdatePreferencesFragment newInstance(PackageInfo packageInfo) {
        final AppInfoUpdatePreferencesFragment fragment = new AppInfoUpdatePreferencesFragment();
        final Bundle args = new Bundle();
        args.putParcelable("package_info", packageInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle currentArgs = getArguments();
        // Missing arguments or a missing PackageInfo fail fast with IllegalArgumentException.
        if (currentArgs == null) {
            throw new IllegalArgumentException("No arguments were provided to fragment");
        }

        final PackageInfo packageInfo = (PackageInfo) currentArgs.getParcelable("package_info");
        if (packageInfo == null) {
            throw new IllegalArgumentException("No packageInfo was provided to fragment");
        }

        // A ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes, so setPackageInfo runs again on each onCreate with the
        // PackageInfo from the arguments.
        viewModel = new ViewModelProvider(this, viewModelProvider.get())
                .get(AppSettingsViewModel.class);
        viewModel.setPackageInfo(packageInfo);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(ResourceIds.LayoutRes.app_info_pref_fragment,
                container, false);

        autoUpdateSwitch = (Switch) findView(view, ResourceIds.IdRes.auto_update_enabled);
        updateAvailableSwitch = (Switch) findView(view, ResourceIds.IdRes.update_available_enabled);

        // Restricted packages show both switches disabled.
        final boolean isRestricted = viewModel.isRestricted();

        if (autoUpdateSwitch != null) {
            autoUpdateSwitch.setText(getString(
                    ResourceIds.StringRes.appmanager_app_info_settings_auto_update_headline,
                    viewModel.getAppLabel()));
            // Colored from the checked state the layout gives at inflation, before any settings
            // have been synced onto the switch.
            updateSwitchColors(autoUpdateSwitch, autoUpdateSwitch.isChecked());
            autoUpdateSwitch.setEnabled(!isRestricted);
            autoUpdateSwitch.setOnCheckedChangeListener(new AutoUpdatesCheckedListener(this));
        }

        if (updateAvailableSwitch != null) {
            updateAvailableSwitch.setText(getString(
                    ResourceIds.StringRes.appmanager_app_info_settings_update_available_headline,
                    viewModel.getAppLabel()));
            updateSwitchColors(updateAvailableSwitch, updateAvailableSwitch.isChecked());
            updateAvailableSwitch.setEnabled(!isRestricted);
            updateAvailableSwitch.setOnCheckedChangeListener(
                    new UpdateAvailableCheckedListener(this));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen reloads the settings.
        fetchFirstPartySettings();
    }


    @Override
    public Extras getAnalyticsEvent() {
        return new AppInfoEventParams().setPackageName(viewModel.getPackageName()).build();
    }

    @Override
    public String getScreenName() {
        return "AppInfoUpdatePreferencesFragment";
    }

    /**
     * Drawable.setTint needs API 21, which matches the TargetApi annotation.
     */
    @SuppressLint("RColorUsageIssue")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateSwitchColors(Switch switchView, boolean isChecked) {
        // Returns early for switches the layout did not provide.
        if (switchView == null) {
            return;
        }
        final boolean isRestricted = viewModel.isRestricted();
        final Drawable thumbDrawable = switchView.getThumbDrawable();
        // On colors need checked and not restricted: a checked switch on a restricted package
        // still gets the off colors.
        final int thumbColorToUse =
                isChecked && !isRestricted ? ResourceIds.ColorRes.appmanager_app_info_thumb_on_color :
                        ResourceIds.ColorRes.appmanager_app_info_thumb_off_color;
        thumbDrawable.setTint(ContextCompat.getColor(requireContext(), thumbColorToUse));

        final Drawable trackDrawable = switchView.getTrackDrawable();
        // SRC_IN mode replaces the track's pixels with the tint color, keeping the track's alpha.
        trackDrawable.setTintMode(PorterDuff.Mode.SRC_IN);
        final int trackColorToUse =
                isChecked && !isRestricted ? ResourceIds.ColorRes.appmanager_app_info_track_on_color :
                        ResourceIds.ColorRes.appmanager_app_info_track_off_color;
        trackDrawable.setTint(ContextCompat.getColor(requireContext(), trackColorToUse));
    }

    /**
     * setChecked fires a switch's OnCheckedChangeListener when the state actually changes, so
     * syncing can trigger the listeners attached in onCreateView.
     */
    protected void syncSwitchStates() {
        if (autoUpdateSwitch != null) {
            autoUpdateSwitch.setChecked(viewModel.isAutoUpdateEnabled());
        }

        if (updateAvailableSwitch != null) {
            updateAvailableSwitch.setChecked(viewModel.isDataSaverEnabled());
        }
    }

    protected void fetchFirstPartySettings() {
        final SettingsRefreshCallback settingsRefreshCallback =
                new SettingsRefreshCallback(this);
        // The request is keyed by fetch_first_party_settings, tied to this fragment's lifecycle,
        // removed once complete and run on an executor service; its result goes to a callback
        // holding this fragment.
        settingsRequestProvider.get().createBuilder(viewModel.loadSettingsAsync())
                .forKey("fetch_first_party_settings")
                .bindLifecycle(this)
                .removingOnComplete().useExecutorService().subscribe(settingsRefreshCallback);
    }
    /**
     * The source is this screen's name rather than the activity's. Because the component is
     * SWITCH, the base class adds no fragment-position data, so the params are only the package
     * name plus new_switch_state.
     */
    void logSwitchToggle(final String tag, final boolean isChecked) {
        logEvent(
                AppInfoEvents.EventType.CLICK,
                AppInfoEvents.ComponentType.SWITCH,
                tag,
                getScreenName(),
                getAnalyticsEvent().toBuilder()
                        .putBoolean("new_switch_state", isChecked)
                        .build());
    }
}
