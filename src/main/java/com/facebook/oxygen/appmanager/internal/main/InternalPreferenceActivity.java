/*
 * Builds a debug settings screen entirely in code. onCreate first fills the injected fields
 * through injectMembers, then creates a root PreferenceScreen and passes it to
 * addAboutPreferences, which adds six titled categories and has a dedicated add method fill each
 * one, some through nested sub-screens. Plain entries carry FragmentHostActivity intents naming a
 * fragment class to open, while checkbox and list entries keep their values under fixed string
 * keys. Two blocks appear only on internal builds, and onResume asks the about loader to refresh
 * stub status.
 */
package com.facebook.oxygen.appmanager.internal.main;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.facebook.R;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.deviceid.DeviceId;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedPreferenceActivity;
import com.facebook.oxygen.appmanager.internal.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.firstparty.FirstPartySettingsListFragment;
import com.facebook.oxygen.appmanager.devex.ui.network.NetworkUsagePreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ImportanceThresholdPreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.FakeInstallingUpdatePreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.QueuedInstallRetryPreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.RetryIntervalPreference;

import javax.inject.Inject;

public class InternalPreferenceActivity extends AuditedPreferenceActivity {
  /**
   * These fields are filled in onCreate by injectMembers through setDependencies, so they are null
   * before onCreate and must not be used earlier.
   */
  @Inject com.facebook.preloads.platform.common.app.AppTypeProvider userSettings;
  @Inject ActivityNavigator activityLauncher;
  /**
   * Only used in onResume, where refreshStubStatus is called on it.
   */
  @Inject com.facebook.oxygen.appmanager.devex.ui.about.AboutInfoLoader preferenceHelper;

  /**
   * Read once per screen build in addDeviceIdPreferences; the value is shown as a summary and
   * passed to the click listener.
   */
  @Inject @DeviceId com.facebook.inject.Lazy<String> deviceIdProvider;
  /**
   * Supplies the log level entry that addSubsystemPreferences puts in the logging category.
   */
  @Inject com.facebook.oxygen.common.debug.LogLevelController debugHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run before addAboutPreferences below, because the protocol, device id and logging
    // entries dereference injected fields and would throw NullPointerException otherwise.
    injectMembers(InternalPreferenceActivity.class, this);
    super.onCreate(savedInstanceState);

    // A fresh screen is created and populated on every onCreate, including after recreation, so
    // nothing here depends on saved state.
    PreferenceScreen preferenceScreen =
        getPreferenceManager().createPreferenceScreen(this);
    setPreferenceScreen(preferenceScreen);

    // The on-screen order of categories follows the order of the blocks inside
    // addAboutPreferences.
    addAboutPreferences(preferenceScreen);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on each resume, including the first one right after onCreate, so stub status is re-read
    // whenever the screen comes back into view.
    preferenceHelper.refreshStubStatus();
  }

  /**
   * Protected, so a subclass can replace the whole layout. Each category is added to the screen
   * before its add method fills it, so children attach to a group already linked to the preference
   * manager, which is when their keys and default values are applied.
   */
  protected void addAboutPreferences(PreferenceScreen preferenceScreen) {
    PreferenceCategory rainbowBuildRollouts = new PreferenceCategory(this);
    rainbowBuildRollouts.setTitle(R.string.internal_pref_category_about);
    preferenceScreen.addPreference(rainbowBuildRollouts);
    addDeviceIdPreferences(rainbowBuildRollouts);

    PreferenceCategory updateEngine = new PreferenceCategory(this);
    updateEngine.setTitle(R.string.internal_pref_category_update_engine);
    preferenceScreen.addPreference(updateEngine);
    addUpdateEnginePreferences(updateEngine);

    PreferenceCategory dogfooder = new PreferenceCategory(this);
    dogfooder.setTitle(R.string.internal_pref_category_dogfooder);
    preferenceScreen.addPreference(dogfooder);
    addDogfooderPreferences(dogfooder);

    PreferenceCategory protocol = new PreferenceCategory(this);
    protocol.setTitle(R.string.internal_pref_category_protocol);
    preferenceScreen.addPreference(protocol);
    addProtocolPreferences(protocol);

    PreferenceCategory subsystems = new PreferenceCategory(this);
    subsystems.setTitle(R.string.internal_pref_category_subsystems);
    preferenceScreen.addPreference(subsystems);
    addSubsystemPreferences(subsystems);

    PreferenceCategory stats = new PreferenceCategory(this);
    stats.setTitle(R.string.internal_pref_category_stats);
    preferenceScreen.addPreference(stats);
    addStatsPreferences(stats);
  }

  private void addDeviceIdPreferences(PreferenceGroup group) {
      group.addPreference(new AboutInfoPreference(this));
      // deviceIdProvider.get() runs on the UI thread during onCreate; the same string is shown as
      // the summary and given to DeviceIdClickListener, so both agree for this screen instance.
      final String oxygenDeviceId = this.deviceIdProvider.get();
      final Preference oxygenDeviceIdPref =
          new Preference(this);
      oxygenDeviceIdPref.setTitle(
          R.string.internal_pref_device_id_title);
      oxygenDeviceIdPref.setSummary(oxygenDeviceId);
      oxygenDeviceIdPref.setOnPreferenceClickListener(
          new DeviceIdClickListener(this, oxygenDeviceId));
      group.addPreference(oxygenDeviceIdPref);
  }

  /**
   * Common debug entries end up twice: once directly in this category and once at the top of the
   * nested extended screen, because addDebugToolPreferences calls addCommonDebugPreferences again;
   * each call builds new preference instances.
   */
  private void addUpdateEnginePreferences(PreferenceGroup group) {
    addCommonDebugPreferences(group);

    // The nested screen is attached to the group before addDebugToolPreferences fills it, for the
    // same reason the categories are attached first; clicking it opens its children as their own
    // page.
    PreferenceScreen nestedScreen = this.getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(R.string.debug_pref_update_enigne_extedned_title);
    nestedScreen.setSummary(R.string.debug_pref_update_enigne_extedned_descr);
    group.addPreference(nestedScreen);

    addDebugToolPreferences(nestedScreen);
  }

  /**
   * Builds a new set of entries for the given group on every call, so it can serve two groups
   * without sharing instances. Entries with an intent open FragmentHostActivity, which creates the
   * named fragment by class name and passes the intent extras as its arguments.
   */
  private void addCommonDebugPreferences(final PreferenceGroup group) {
    group.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.scheduler.CheckUpdatesPreference(this));
    group.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.scheduler.ForceSyncPreference(this));

    Preference consistencyCheckPreference =
        new com.facebook.oxygen.appmanager.internal.updates.ConsistencyCheckPreference(this);
    // Title and summary are set after construction, so they replace any title or summary the
    // constructor set.
    consistencyCheckPreference.setTitle(
        R.string.debug_pref_check_consistency_title);
    consistencyCheckPreference.setSummary(
        R.string.debug_pref_check_consistency_descr);
    group.addPreference(consistencyCheckPreference);

    Preference updatesPreference =
        new Preference(this);
    updatesPreference.setTitle(
        R.string.debug_pref_updates_title);
    updatesPreference.setSummary(R.string.debug_pref_updates_descr);
    // The fragment is named by class, not instance, so UpdatesFragment needs a public no-argument
    // constructor for FragmentHostActivity to create it; the same holds for every fragment named
    // in this class.
    updatesPreference.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.internal.updates.UpdatesFragment.class));
    group.addPreference(updatesPreference);

    Preference releasesPreference =
        new Preference(this);
    releasesPreference.setTitle(
        R.string.debug_pref_releases_title);
    releasesPreference.setSummary(R.string.debug_pref_releases_descr);
    releasesPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.devex.ui.inspect.PackagesFragment.class));
    group.addPreference(releasesPreference);

    Preference downloadsPreference =
        new Preference(this);
    downloadsPreference.setTitle(
        R.string.debug_pref_downloads_title);
    downloadsPreference.setSummary(R.string.debug_pref_downloads_descr);
    downloadsPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.devex.ui.download.DownloadListFragment.class));
    group.addPreference(downloadsPreference);
  }

  /* package */ void setDependencies(
      com.facebook.preloads.platform.common.app.AppTypeProvider userSettings,
      ActivityNavigator activityLauncher,
      com.facebook.oxygen.appmanager.devex.ui.about.AboutInfoLoader preferenceHelper,
      com.facebook.inject.Lazy<String> deviceIdProvider,
      com.facebook.oxygen.common.debug.LogLevelController debugHelper) {
    // Single place where all five dependencies are assigned; values are stored as given without
    // checks, so a null argument only shows up when the matching field is first used.
    this.userSettings = userSettings;
    this.activityLauncher = activityLauncher;
    this.preferenceHelper = preferenceHelper;
    this.deviceIdProvider = deviceIdProvider;
    this.debugHelper = debugHelper;
  }

  private void addDebugToolPreferences(PreferenceGroup group) {
    // Starts with the same common entries as the outer category, then adds the extended tools
    // below them.
    addCommonDebugPreferences(group);

    Preference firstPartySettings =
        new Preference(this);
    firstPartySettings.setTitle(
        R.string.debug_pref_first_party_settings_title);
    firstPartySettings.setSummary(
        R.string.debug_pref_first_party_settings_descr);
    firstPartySettings.setIntent(
        FragmentHostActivity.createIntent(this, FirstPartySettingsListFragment.class));
    group.addPreference(firstPartySettings);

    group.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.factorysettings.FactorySettingsPreference(this));

    final PreferenceScreen appManagerPatchesScreen =
        getPreferenceManager().createPreferenceScreen(this);
    appManagerPatchesScreen.setTitle(R.string.internal_pref_category_patches_title);
    appManagerPatchesScreen.setSummary(
        R.string.internal_pref_category_patches_descr);
    group.addPreference(appManagerPatchesScreen);

    final CheckBoxPreference attemptAppmanagerPatchPreference =
        new CheckBoxPreference(this);
    attemptAppmanagerPatchPreference.setTitle(
        R.string.debug_pref_appmanager_patches_attempt_patch);
    attemptAppmanagerPatchPreference.setSummary(
        R.string.debug_pref_appmanager_patches_attempt_patch_description);
    // Key and default must both be set before addPreference, since attaching the box is when the
    // stored value is looked up and, if none exists, the default of true is used, so the box
    // starts checked.
    attemptAppmanagerPatchPreference.setKey(
        "/oxygen/app_manager/debug/attempt_patch_downloads");
    attemptAppmanagerPatchPreference.setDefaultValue(true);
    appManagerPatchesScreen.addPreference(attemptAppmanagerPatchPreference);

    // On builds where isInternalBuild is false this sub-screen is never created, so the two
    // self-update keys cannot be changed from this screen.
    if (com.facebook.common.build.DebugFlags.isInternalBuild()) {
      final PreferenceScreen selfupdatePrefScreen =
          getPreferenceManager().createPreferenceScreen(this);
      selfupdatePrefScreen.setTitle(
          R.string.internal_pref_category_selfupdates_title);
      selfupdatePrefScreen.setSummary(
          R.string.internal_pref_category_selfupdates_descr);
      group.addPreference(selfupdatePrefScreen);

      final CheckBoxPreference appManagerSelfUpdatePref = new CheckBoxPreference(this);
      // No default value is set for either self-update box, so each shows unchecked until a value
      // is stored under its key.
      appManagerSelfUpdatePref.setKey(
          "/oxygen/app_manager/debug/self_update");
      appManagerSelfUpdatePref.setTitle(R.string.internal_pref_appmanager_selfupdate_title);
      appManagerSelfUpdatePref.setSummary(R.string.internal_pref_appmanager_seflupdate_descr);
      selfupdatePrefScreen.addPreference(appManagerSelfUpdatePref);

      final CheckBoxPreference installerselfUpdatePref = new CheckBoxPreference(this);
      installerselfUpdatePref.setKey(
          "/oxygen/app_manager/debug/installer_update");
      installerselfUpdatePref.setTitle(R.string.internal_pref_installer_selfupdate_title);
      installerselfUpdatePref.setSummary(R.string.internal_pref_installer_seflupdate_descr);
      selfupdatePrefScreen.addPreference(installerselfUpdatePref);
    }

    PreferenceScreen queuedInstallSettings;
    Preference queuedInstallProcesses;

    // Queued-install settings get their own sub-screen; its custom entries and the process list
    // are added only after the screen is attached to the group.
    queuedInstallSettings = getPreferenceManager().createPreferenceScreen(this);
    queuedInstallSettings.setTitle(
        R.string.internal_pref_category_queued_install_title);
    queuedInstallSettings.setSummary(
        R.string.internal_pref_category_queued_install_descr);
    group.addPreference(queuedInstallSettings);

    queuedInstallSettings.addPreference(new FakeInstallingUpdatePreference(this));
    queuedInstallSettings.addPreference(new RetryIntervalPreference(this));
    queuedInstallSettings.addPreference(new ImportanceThresholdPreference(this));
    queuedInstallSettings.addPreference(new QueuedInstallRetryPreference(this));
    queuedInstallSettings.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ForceRetryPreference(this));

    queuedInstallProcesses = new Preference(this);
    queuedInstallProcesses.setTitle(
        R.string.debug_pref_queued_install_processes_title);
    queuedInstallProcesses.setSummary(
        R.string.debug_pref_queued_install_processes_descr);
    queuedInstallProcesses.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment.class));
    queuedInstallSettings.addPreference(queuedInstallProcesses);

    Preference installerProcess;
    installerProcess = new Preference(this);
    installerProcess.setTitle(
        R.string.debug_pref_installer_title);
    installerProcess.setSummary(R.string.debug_pref_installer_descr);
    // This entry goes to the extended screen itself, not into the queued-install sub-screen built
    // just above.
    installerProcess.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.devex.ui.installer.InstallerFragment.class));
    group.addPreference(installerProcess);

    // Second internal-build check: the journal entry is absent on other builds, and when present
    // it is the last entry of the extended screen.
    if (com.facebook.common.build.DebugFlags.isInternalBuild()) {
      Preference installerJournal;
      installerJournal = new Preference(this);
      installerJournal.setTitle(
          R.string.debug_pref_journal_title);
      installerJournal.setSummary(R.string.debug_pref_journal_descr);
      installerJournal.setIntent(
          FragmentHostActivity.createIntent(
              this,
              com.facebook.oxygen.appmanager.devex.ui.journal.JournalListFragment.class));
      group.addPreference(installerJournal);
    }
  }

  /**
   * Two custom dogfooder entries, then a plain entry opening DogfooderOverrideFragment through the
   * fragment host; all three go straight into the dogfooder category.
   */
  private void addDogfooderPreferences(final PreferenceGroup group) {
    group.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.dogfooder.CheckDogfooderStatusPreference(this));
    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.dogfooder.DogfooderEnrollPreference(this));

    Preference dogfooderOverridePreference =
        new Preference(this);
    dogfooderOverridePreference.setTitle(
        R.string.debug_pref_dogfooder_override_title);
    dogfooderOverridePreference.setSummary(
        R.string.debug_pref_dogfooder_override_descr);
    dogfooderOverridePreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.internal.dogfooder.DogfooderOverrideFragment.class));
    group.addPreference(dogfooderOverridePreference);
  }

  private void addProtocolPreferences(PreferenceGroup group) {
    CheckBoxPreference accessToken = new CheckBoxPreference(this);
    // Unlike the other keys in this class this one has no leading slash; keys are compared as
    // exact strings, so it never shares a stored value with a slash-prefixed variant.
    accessToken.setKey("app_manager/dogfooder/use_access_token");
    accessToken.setTitle(
        R.string.debug_pref_appmanager_protocol_dogfooder_title);
    accessToken.setSummary(
        R.string.debug_pref_appmanager_protocol_dogfooder_descr);
    // Starts checked when nothing is stored under the key yet.
    accessToken.setDefaultValue(true);
    group.addPreference(accessToken);

    // Parallel arrays: entries[i] is the label shown for entryValues[i], so both must keep the
    // same length and order; picking the second label stores the string returned by getFlavor(),
    // which is called once for each array.
    final String[] entryValues = {
        "YOUR_APP_ID",
        userSettings.getFlavor(),
    };

    final String[] entries = {
        "YOUR_APP_ID (PUBLIC)",
        userSettings.getFlavor() + " (TESTING)",
    };

    // No default value is set, so the list has no selection until the user picks an entry and one
    // of the two values is stored under this key.
    ListPreference appIdSelector = new ListPreference(this);
    appIdSelector.setKey("/oxygen/app_manager/debug/channel_app_id");
    appIdSelector.setTitle(
        R.string.debug_pref_appmanager_protocol_channel_title);
    appIdSelector.setSummary(
        R.string.debug_pref_appmanager_protocol_channel_descr);
    appIdSelector.setEntries(entries);
    appIdSelector.setEntryValues(entryValues);
    group.addPreference(appIdSelector);
  }

  /**
   * All subsystem entries live on one nested screen reached from the subsystems category; the
   * screen reuses the category title string and is attached before any category is added to it.
   */
  private void addSubsystemPreferences(PreferenceGroup group) {
    PreferenceScreen nestedScreen = getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(R.string.internal_pref_category_subsystems);
    nestedScreen.setSummary(R.string.internal_pref_category_subsystems_descr);
    group.addPreference(nestedScreen);

    PreferenceCategory restrictedModeCategory =
        new PreferenceCategory(this);
    restrictedModeCategory.setTitle(R.string.internal_pref_category_restricted_mode);
    nestedScreen.addPreference(restrictedModeCategory);
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.restrictedmode.RestrictedModeStatusPreference(this));
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.restrictedmode.LeaveRestrictedModePreference(this));
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.restrictedmode.ResetRestrictedModePreference(this));

    PreferenceCategory appRestrictedModeCategory =
        new PreferenceCategory(this);
    appRestrictedModeCategory.setTitle(
        R.string.internal_pref_category_installer_restricted_mode);
    nestedScreen.addPreference(appRestrictedModeCategory);
    // The two InstallerRestrictedModePreference instances share one class and differ only in the
    // string pair passed to the constructor.
    appRestrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.restrictedmode.InstallerRestrictedModePreference(
            this,
            "first_party", "first party apps"
    ));
    appRestrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.restrictedmode.InstallerRestrictedModePreference(
            this,
            "vr", "vr apps"
    ));

    // Network stack settings.
    PreferenceCategory networkStackCategory =
        new PreferenceCategory(this);
    networkStackCategory.setTitle(
        R.string.internal_pref_category_network_stack);
    nestedScreen.addPreference(networkStackCategory);

    Preference networkScreenPreference =
        new Preference(this);
    networkScreenPreference.setTitle(
        R.string.debug_pref_network_screen_title);
    networkScreenPreference.setSummary(
        R.string.debug_pref_network_desc);
    networkScreenPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.devex.ui.network.NetworkTestFragment.class));
    networkStackCategory.addPreference(networkScreenPreference);

    // Logging settings
    PreferenceCategory loggingCategory =
        new PreferenceCategory(this);
    loggingCategory.setTitle(R.string.internal_pref_category_logging);
    nestedScreen.addPreference(loggingCategory);

    // The log level entry comes from debugHelper instead of being built here, so its key and
    // choices are decided by createLogLevelPreference.
    loggingCategory.addPreference(debugHelper.createLogLevelPreference(this));

    // Analytics settings
    PreferenceCategory analyticsCategory =
        new PreferenceCategory(this);
    analyticsCategory.setTitle(R.string.internal_pref_category_analytics);
    nestedScreen.addPreference(analyticsCategory);
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.analytics.PeriodicEventIntervalPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.analytics.UploadEventsPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.analytics.HighPriorityEventPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.analytics.NormalPriorityEventPreference(this));

    PreferenceCategory crashCategory =
        new PreferenceCategory(this);
    crashCategory.setTitle(R.string.internal_pref_category_crash);
    nestedScreen.addPreference(crashCategory);
    crashCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.preferences2.SoftErrorPreference(this));
    crashCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.preferences2.HardErrorPreference(this));

    PreferenceCategory birthdayCategory =
        new PreferenceCategory(this);
    birthdayCategory.setTitle(R.string.internal_pref_category_birthday);
    nestedScreen.addPreference(birthdayCategory);
    birthdayCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.configuration.BirthdayPreference(this));
    birthdayCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.configuration.ResetBirthdayPreference(this));

    PreferenceCategory simCategory =
        new PreferenceCategory(this);
    simCategory.setTitle(R.string.internal_pref_category_sim);
    nestedScreen.addPreference(simCategory);
    simCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.configuration.SimPreference(this));
    simCategory.addPreference(
        new com.facebook.oxygen.appmanager.devex.ui.configuration.ResetSimPreference(this));

    PreferenceCategory shortcutCategory =
        new PreferenceCategory(this);
    shortcutCategory.setTitle(R.string.internal_pref_category_shortcuts);
    nestedScreen.addPreference(shortcutCategory);
    // Both shortcut boxes start unchecked and store their values under keys sharing the
    // /oxygen/app_manager/shortcut/ prefix; as with the other boxes, key and default are set
    // before the box is added.
    final CheckBoxPreference appManagerShortcutPref =
        new CheckBoxPreference(this);
    appManagerShortcutPref.setTitle(R.string.pref_name_create_shortcut_for_stub);
    appManagerShortcutPref.setSummary(R.string.pref_name_create_shortcut_for_stub_desc);
    appManagerShortcutPref.setKey(
        "/oxygen/app_manager/shortcut/create_shortcuts_appmanager");
    appManagerShortcutPref.setDefaultValue(false);
    shortcutCategory.addPreference(appManagerShortcutPref);

    final CheckBoxPreference oxygenStorePref =
        new CheckBoxPreference(this);
    oxygenStorePref.setTitle(R.string.pref_name_create_shortcut_for_stub_play);
    oxygenStorePref.setSummary(R.string.pref_name_create_shortcut_for_stub_play_desc);
    oxygenStorePref.setKey("/oxygen/app_manager/shortcut/create_shortcuts_play");
    oxygenStorePref.setDefaultValue(false);
    shortcutCategory.addPreference(oxygenStorePref);

    PreferenceCategory cleanupCategory =
        new PreferenceCategory(this);
    cleanupCategory.setTitle(R.string.internal_pref_category_cleanup);
    nestedScreen.addPreference(cleanupCategory);
    cleanupCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.cleanup.CleanupPreference(this));
  }

  private void addStatsPreferences(PreferenceGroup group) {
    // Stats get a nested screen of their own, holding the network usage entry followed by the
    // stats entry.
    PreferenceScreen nestedScreen = getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(R.string.internal_pref_category_stats);
    nestedScreen.setSummary(R.string.internal_pref_category_stats_descr);
    group.addPreference(nestedScreen);

    nestedScreen.addPreference(new NetworkUsagePreference(this));
    nestedScreen.addPreference(new com.facebook.oxygen.appmanager.internal.stats.StatsPreference(this));
  }

  private static <T extends Context> void injectMembers(Class<T> clazz, T instance) {
    // The activity is passed both as the object to fill and as the Context whose injector supplies
    // the values.
    injectMembersInternal(clazz, instance, instance);
  }

  // Resolves the injected dependencies of this activity from the context's injector.
  private static void injectMembersInternal(Class clazz, Object self, Context context) {
    // ServiceLocator.get finds the injector for this context, and each dependency is obtained from
    // it and passed to setDependencies in the order of its parameters. The device id is handed
    // over as a Lazy and read through get in addDeviceIdPreferences. Self is cast to
    // InternalPreferenceActivity, so any other object would throw ClassCastException.
    InjectionContext injector = ServiceLocator.get(context);
    ((InternalPreferenceActivity) self).setDependencies(
        (com.facebook.preloads.platform.common.app.AppTypeProvider)
            com.facebook.preloads.platform.common.app.AppModule.getAppType(injector),
        (ActivityNavigator) ActivityNavigator.createInstance(injector, null),
        com.facebook.oxygen.appmanager.devex.ui.about.AboutInfoLoader.newInstance(injector, null),
        InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_ID_KEY, injector),
        (com.facebook.oxygen.common.debug.LogLevelController)
            com.facebook.oxygen.common.debug.LogLevelController.getInstance(injector, null));
  }
}
