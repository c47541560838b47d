package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Controller that builds the update settings preferences for an app and saves changes made to
 * them back to the app's settings.
 */
public class AppUpdateSettingsController {

  final Provider<ContentResolver> contentResolver;

  /**
   * Null until addPreferences runs. SaveSettingsTask reads this field directly.
   */
  FirstPartySettings settings;
  private final Provider<Context> context;
  private final Provider<ListeningExecutorService> executor;
  private final Provider<PreloadedAppManager> preloadedApps;
  /**
   * Stays null until addAutoUpdateSwitch runs, and saveAutoUpdateSetting does nothing while it is
   * null.
   */
  private SwitchPreference autoUpdateSwitch;
  /**
   * Built on the first switch-off and reused afterwards, so the same row is added and removed
   * rather than recreated.
   */
  private Preference offSummaryPreference;
  private InjectionContext scope;

  /**
   * Builds the controller inside the given injection scope. The scope is exited even if the
   * constructor throws.
   */
  public static final AppUpdateSettingsController create(
      InjectionContext injectionContext2, Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new AppUpdateSettingsController(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppUpdateSettingsController(InjectionContext injectionContext2) {
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.scope);
    this.executor = InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this.scope);
    this.contentResolver =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, this.scope);
    this.preloadedApps =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this.scope);
    this.scope = new InjectionContext(0, injectionContext2);
  }

  /**
   * Translates the settings into the appropriate preferences for this specific application, and
   * adds them to the preference screen. Right now, it only handles binding/setting the
   * autoUpdates boolean.
   *
   * @param screen The preference screen to add the preferences to
   * @param settings The settings from which to draw the preference values from (ie, when
   *     auto updates is true/false)
   */
  public void addPreferences(PreferenceScreen screen, FirstPartySettings settings) {
    // The settings are kept so a later save can compare the switch against the stored value.
    this.settings = settings;
    PreferenceCategory category = new PreferenceCategory(this.context.get());
    category.setTitle(R.string.update_settings_category_title);
    screen.addPreference(category);
    addAutoUpdateSwitch(category, settings);
  }

  /**
   * Adds the 'Auto Update' switch preference to the given 'category' preferences category, and
   * initializes it to have the title and summary for the given application, and binds the given
   * 'settings' to the value of the switch.
   *
   * @param category The category to add the auto update preference to
   * @param settings The preference settings to bind to the autoUpdate switch
   */
  private void addAutoUpdateSwitch(PreferenceCategory category, FirstPartySettings settings) {
    // The app must be a known preloaded app. An unknown package fails the null check before any
    // preference is built.
    final String packageName = settings.getPackageName();
    PreloadedApp preloadedApp =
        Preconditions.checkNotNull(this.preloadedApps.get().getPreloadedApp(packageName));
    final String appTitle = this.context.get().getString(preloadedApp.nameResId);
    this.autoUpdateSwitch = new SwitchPreference(this.context.get());
    this.autoUpdateSwitch.setTitle(
        this.context.get().getString(R.string.auto_update_setting_title, appTitle));
    this.autoUpdateSwitch.setSummary(
        this.context.get().getString(R.string.auto_update_setting_summary, appTitle));
    this.autoUpdateSwitch.setChecked(settings.isAutoUpdateEnabled());
    // Order 0 keeps the switch above the off summary, which uses order 1.
    this.autoUpdateSwitch.setOrder(0);
    this.autoUpdateSwitch.setOnPreferenceChangeListener(
        new AutoUpdateChangeListener(this, category));
    category.addPreference(this.autoUpdateSwitch);
  }

  /**
   * Shows the off summary while auto updates are off and removes it while they are on.
   */
  void applyAutoUpdateState(PreferenceCategory category, boolean newValue) {
    if (newValue) {
      removeOffSummary(category);
    } else {
      addOffSummary(category);
    }
  }

  private void addOffSummary(PreferenceCategory category) {
    // Created once and kept. Repeated switch-offs reuse one disabled summary row.
    if (this.offSummaryPreference == null) {
      this.offSummaryPreference = new Preference(this.context.get());
      this.offSummaryPreference.setSummary(R.string.auto_update_off_summary);
      this.offSummaryPreference.setEnabled(false);
      this.offSummaryPreference.setOrder(1);
    }
    category.addPreference(this.offSummaryPreference);
  }

  private void removeOffSummary(PreferenceCategory category) {
    // Nothing to remove if auto updates were never switched off.
    if (this.offSummaryPreference == null) {
      return;
    }
    category.removePreference(this.offSummaryPreference);
  }

  /**
   * Does nothing before the preferences are built, or when the switch still matches the stored
   * value, so pausing without a change writes nothing.
   */
  public void saveAutoUpdateSetting() {
    if (this.settings == null || this.autoUpdateSwitch == null) {
      return;
    }
    boolean isAutoUpdates = this.autoUpdateSwitch.isChecked();
    if (isAutoUpdates == this.settings.isAutoUpdateEnabled()) {
      return;
    }

    // Update the settings object to reflect the new preferences, and asynchronously save those
    // updated settings.
    this.settings.setAutoUpdatesEnabled(isAutoUpdates);
    this.executor.get().execute(new SaveSettingsTask(this));
  }
}
