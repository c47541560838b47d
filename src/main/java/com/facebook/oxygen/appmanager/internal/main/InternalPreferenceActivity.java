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

import com.facebook.Strings;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.common.deviceid.DeviceId;
import com.facebook.oxygen.appmanager.common.ui.activity.ActivityLauncher;
import com.facebook.oxygen.common.activity.AuditedPreferenceActivity;
import com.facebook.oxygen.appmanager.internal.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.internal.firstparty.FirstPartySettingsFragment;
import com.facebook.oxygen.appmanager.internal.network.NetworkStatsPreference;
import com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallConstraintsPreference;
import com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallEnabledPreference;
import com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallRetryPreference;
import com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallSchedulePreference;

import javax.inject.Inject;

/**
 * Internal settings screen built entirely in code. Entries that need a full page open a fragment
 * through FragmentHostActivity, keyed by the fragment's class.
 */
public class InternalPreferenceActivity extends AuditedPreferenceActivity {
  @Inject com.facebook.oxygen.appmanager.common.settings.UserSettings userSettings;
  @Inject ActivityLauncher activityLauncher;
  @Inject PreferenceHelper preferenceHelper;

  @Inject @DeviceId com.facebook.inject.Lazy<String> deviceIdProvider;
  @Inject com.facebook.oxygen.appmanager.common.debug.DebugHelper debugHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Fields are filled before super.onCreate and before the screen is built, because the builders
    // below read userSettings, deviceIdProvider and debugHelper.
    injectMembers(InternalPreferenceActivity.class, this);
    super.onCreate(savedInstanceState);

    // The whole tree is rebuilt on every onCreate, recreation included; checkbox and list values
    // survive only through their persisted keys.
    PreferenceScreen preferenceScreen =
        getPreferenceManager().createPreferenceScreen(this);
    setPreferenceScreen(preferenceScreen);

    addAboutPreferences(preferenceScreen);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs each time the screen comes back to the foreground, not only when it is first created.
    preferenceHelper.refresh();
  }

  /**
   * Categories show in the order they are added here. Each category is attached to the screen
   * before its builder fills it.
   */
  protected void addAboutPreferences(PreferenceScreen preferenceScreen) {
    PreferenceCategory rainbowBuildRollouts = new PreferenceCategory(this);
    rainbowBuildRollouts.setTitle(Strings.internal_pref_category_about);
    preferenceScreen.addPreference(rainbowBuildRollouts);
    addDeviceIdPreferences(rainbowBuildRollouts);

    PreferenceCategory updateEngine = new PreferenceCategory(this);
    updateEngine.setTitle(Strings.internal_pref_category_update_engine);
    preferenceScreen.addPreference(updateEngine);
    addUpdateEnginePreferences(updateEngine);

    PreferenceCategory dogfooder = new PreferenceCategory(this);
    dogfooder.setTitle(Strings.internal_pref_category_dogfooder);
    preferenceScreen.addPreference(dogfooder);
    addDogfooderPreferences(dogfooder);

    PreferenceCategory protocol = new PreferenceCategory(this);
    protocol.setTitle(Strings.internal_pref_category_protocol);
    preferenceScreen.addPreference(protocol);
    addProtocolPreferences(protocol);

    PreferenceCategory subsystems = new PreferenceCategory(this);
    subsystems.setTitle(Strings.internal_pref_category_subsystems);
    preferenceScreen.addPreference(subsystems);
    addSubsystemPreferences(subsystems);

    PreferenceCategory stats = new PreferenceCategory(this);
    stats.setTitle(Strings.internal_pref_category_stats);
    preferenceScreen.addPreference(stats);
    addStatsPreferences(stats);
  }

  private void addDeviceIdPreferences(PreferenceGroup group) {
      group.addPreference(new AboutInfoPreference(this));
      // The ID is read once while the screen is built; the summary and the click listener keep
      // this value until onCreate runs again.
      final String oxygenDeviceId = this.deviceIdProvider.get();
      final Preference oxygenDeviceIdPref =
          new Preference(this);
      oxygenDeviceIdPref.setTitle(
          Strings.internal_pref_device_id_title);
      oxygenDeviceIdPref.setSummary(oxygenDeviceId);
      oxygenDeviceIdPref.setOnPreferenceClickListener(
          new DeviceIdClickListener(this, oxygenDeviceId));
      group.addPreference(oxygenDeviceIdPref);
  }

  private void addUpdateEnginePreferences(PreferenceGroup group) {
    // The same common entries are added again inside the extended screen below, so they appear
    // both here and on that nested page.
    addCommonDebugPreferences(group);

    // A nested PreferenceScreen opens as its own page when tapped.
    PreferenceScreen nestedScreen = this.getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(Strings.debug_pref_update_enigne_extedned_title);
    nestedScreen.setSummary(Strings.debug_pref_update_enigne_extedned_descr);
    group.addPreference(nestedScreen);

    addDebugToolPreferences(nestedScreen);
  }

  /**
   * Every call creates new Preference objects. That matters because this method fills two
   * different groups, and one Preference object can belong to only one parent.
   */
  private void addCommonDebugPreferences(final PreferenceGroup group) {
    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.updateengine.UpdateEngineStatusPreference(this));
    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.updateengine.UpdateEngineTriggerPreference(this));

    Preference consistencyCheckPreference =
        new com.facebook.oxygen.appmanager.internal.updates.ConsistencyCheckPreference(this);
    consistencyCheckPreference.setTitle(
        Strings.debug_pref_check_consistency_title);
    consistencyCheckPreference.setSummary(
        Strings.debug_pref_check_consistency_descr);
    group.addPreference(consistencyCheckPreference);

    Preference updatesPreference =
        new Preference(this);
    updatesPreference.setTitle(
        Strings.debug_pref_updates_title);
    updatesPreference.setSummary(Strings.debug_pref_updates_descr);
    updatesPreference.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.internal.updates.UpdatesFragment.class));
    group.addPreference(updatesPreference);

    Preference releasesPreference =
        new Preference(this);
    releasesPreference.setTitle(
        Strings.debug_pref_releases_title);
    releasesPreference.setSummary(Strings.debug_pref_releases_descr);
    releasesPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.internal.releases.ReleasesFragment.class));
    group.addPreference(releasesPreference);

    Preference downloadsPreference =
        new Preference(this);
    downloadsPreference.setTitle(
        Strings.debug_pref_downloads_title);
    downloadsPreference.setSummary(Strings.debug_pref_downloads_descr);
    downloadsPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.internal.downloads.DownloadsFragment.class));
    group.addPreference(downloadsPreference);
  }

  /* package */ void setDependencies(
      com.facebook.oxygen.appmanager.common.settings.UserSettings userSettings,
      ActivityLauncher activityLauncher,
      PreferenceHelper preferenceHelper,
      com.facebook.inject.Lazy<String> deviceIdProvider,
      com.facebook.oxygen.appmanager.common.debug.DebugHelper debugHelper) {
    // The only place the injected fields are assigned; injectMembersInternal calls it, and
    // same-package code can pass its own instances.
    this.userSettings = userSettings;
    this.activityLauncher = activityLauncher;
    this.preferenceHelper = preferenceHelper;
    this.deviceIdProvider = deviceIdProvider;
    this.debugHelper = debugHelper;
  }

  private void addDebugToolPreferences(PreferenceGroup group) {
    // Repeats the common entries from the outer category, built as fresh instances.
    addCommonDebugPreferences(group);

    Preference firstPartySettings =
        new Preference(this);
    firstPartySettings.setTitle(
        Strings.debug_pref_first_party_settings_title);
    firstPartySettings.setSummary(
        Strings.debug_pref_first_party_settings_descr);
    firstPartySettings.setIntent(
        FragmentHostActivity.createIntent(this, FirstPartySettingsFragment.class));
    group.addPreference(firstPartySettings);

    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.factorysettings.FactorySettingsPreference(this));

    final PreferenceScreen appManagerPatchesScreen =
        getPreferenceManager().createPreferenceScreen(this);
    appManagerPatchesScreen.setTitle(Strings.internal_pref_category_patches_title);
    appManagerPatchesScreen.setSummary(
        Strings.internal_pref_category_patches_descr);
    group.addPreference(appManagerPatchesScreen);

    final CheckBoxPreference attemptAppmanagerPatchPreference =
        new CheckBoxPreference(this);
    attemptAppmanagerPatchPreference.setTitle(
        Strings.debug_pref_appmanager_patches_attempt_patch);
    attemptAppmanagerPatchPreference.setSummary(
        Strings.debug_pref_appmanager_patches_attempt_patch_description);
    // The persisted value lives under this exact key, and any code that reads the flag must use
    // the same string.
    attemptAppmanagerPatchPreference.setKey(
        "/oxygen/app_manager/debug/attempt_patch_downloads");
    // Used only while nothing is stored under the key yet, so the checkbox starts checked.
    attemptAppmanagerPatchPreference.setDefaultValue(true);
    appManagerPatchesScreen.addPreference(attemptAppmanagerPatchPreference);

    // Self-update toggles exist only on internal builds. With no default value set, each one reads
    // as unchecked until someone changes it.
    if (com.facebook.common.build.DebugFlags.isInternalBuild()) {
      final PreferenceScreen selfupdatePrefScreen =
          getPreferenceManager().createPreferenceScreen(this);
      selfupdatePrefScreen.setTitle(
          Strings.internal_pref_category_selfupdates_title);
      selfupdatePrefScreen.setSummary(
          Strings.internal_pref_category_selfupdates_descr);
      group.addPreference(selfupdatePrefScreen);

      final CheckBoxPreference appManagerSelfUpdatePref = new CheckBoxPreference(this);
      appManagerSelfUpdatePref.setKey(
          "/oxygen/app_manager/debug/self_update");
      appManagerSelfUpdatePref.setTitle(Strings.internal_pref_appmanager_selfupdate_title);
      appManagerSelfUpdatePref.setSummary(Strings.internal_pref_appmanager_seflupdate_descr);
      selfupdatePrefScreen.addPreference(appManagerSelfUpdatePref);

      final CheckBoxPreference installerselfUpdatePref = new CheckBoxPreference(this);
      installerselfUpdatePref.setKey(
          "/oxygen/app_manager/debug/installer_update");
      installerselfUpdatePref.setTitle(Strings.internal_pref_installer_selfupdate_title);
      installerselfUpdatePref.setSummary(Strings.internal_pref_installer_seflupdate_descr);
      selfupdatePrefScreen.addPreference(installerselfUpdatePref);
    }

    PreferenceScreen queuedInstallSettings;
    Preference queuedInstallProcesses;

    // The queued-install options are gathered on a nested page of their own rather than placed
    // directly in this group.
    queuedInstallSettings = getPreferenceManager().createPreferenceScreen(this);
    queuedInstallSettings.setTitle(
        Strings.internal_pref_category_queued_install_title);
    queuedInstallSettings.setSummary(
        Strings.internal_pref_category_queued_install_descr);
    group.addPreference(queuedInstallSettings);

    queuedInstallSettings.addPreference(new QueuedInstallEnabledPreference(this));
    queuedInstallSettings.addPreference(new QueuedInstallSchedulePreference(this));
    queuedInstallSettings.addPreference(new QueuedInstallConstraintsPreference(this));
    queuedInstallSettings.addPreference(new QueuedInstallRetryPreference(this));
    queuedInstallSettings.addPreference(
        new com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallQueuePreference(this));

    queuedInstallProcesses = new Preference(this);
    queuedInstallProcesses.setTitle(
        Strings.debug_pref_queued_install_processes_title);
    queuedInstallProcesses.setSummary(
        Strings.debug_pref_queued_install_processes_descr);
    queuedInstallProcesses.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.internal.queuedinstall.QueuedInstallProcessesFragment.class));
    queuedInstallSettings.addPreference(queuedInstallProcesses);

    Preference installerProcess;
    installerProcess = new Preference(this);
    installerProcess.setTitle(
        Strings.debug_pref_installer_title);
    installerProcess.setSummary(Strings.debug_pref_installer_descr);
    installerProcess.setIntent(FragmentHostActivity.createIntent(
        this,
        com.facebook.oxygen.appmanager.internal.installer.InstallerFragment.class));
    group.addPreference(installerProcess);

    // The journal entry is offered on internal builds only.
    if (com.facebook.common.build.DebugFlags.isInternalBuild()) {
      Preference installerJournal;
      installerJournal = new Preference(this);
      installerJournal.setTitle(
          Strings.debug_pref_journal_title);
      installerJournal.setSummary(Strings.debug_pref_journal_descr);
      installerJournal.setIntent(
          FragmentHostActivity.createIntent(
              this,
              com.facebook.oxygen.appmanager.internal.journal.JournalFragment.class));
      group.addPreference(installerJournal);
    }
  }

  private void addDogfooderPreferences(final PreferenceGroup group) {
    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.dogfooder.DogfooderStatusPreference(this));
    group.addPreference(
        new com.facebook.oxygen.appmanager.internal.dogfooder.DogfooderEnrollPreference(this));

    Preference dogfooderOverridePreference =
        new Preference(this);
    dogfooderOverridePreference.setTitle(
        Strings.debug_pref_dogfooder_override_title);
    dogfooderOverridePreference.setSummary(
        Strings.debug_pref_dogfooder_override_descr);
    dogfooderOverridePreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.internal.dogfooder.DogfooderOverrideFragment.class));
    group.addPreference(dogfooderOverridePreference);
  }

  private void addProtocolPreferences(PreferenceGroup group) {
    CheckBoxPreference accessToken = new CheckBoxPreference(this);
    // Unlike the other keys, this one has no leading slash, so readers must use it exactly as
    // written.
    accessToken.setKey("app_manager/dogfooder/use_access_token");
    accessToken.setTitle(
        Strings.debug_pref_appmanager_protocol_dogfooder_title);
    accessToken.setSummary(
        Strings.debug_pref_appmanager_protocol_dogfooder_descr);
    // Takes effect only while nothing is stored under the key, so the box starts checked.
    accessToken.setDefaultValue(true);
    group.addPreference(accessToken);

    // entryValues and entries pair up by index: picking label i stores entryValues[i] under the
    // key. Both arrays must keep the same length and order.
    final String[] entryValues = {
        "YOUR_APP_ID",
        userSettings.getTestingAppId(),
    };

    // getTestingAppId is called a second time here, so the label matches its value only if both
    // calls return the same ID.
    final String[] entries = {
        "YOUR_APP_ID (PUBLIC)",
        userSettings.getTestingAppId() + " (TESTING)",
    };

    // No default value is set, so nothing is stored under this key until an entry is picked.
    ListPreference appIdSelector = new ListPreference(this);
    appIdSelector.setKey("/oxygen/app_manager/debug/channel_app_id");
    appIdSelector.setTitle(
        Strings.debug_pref_appmanager_protocol_channel_title);
    appIdSelector.setSummary(
        Strings.debug_pref_appmanager_protocol_channel_descr);
    appIdSelector.setEntries(entries);
    appIdSelector.setEntryValues(entryValues);
    group.addPreference(appIdSelector);
  }

  private void addSubsystemPreferences(PreferenceGroup group) {
    // Every subsystem category lives on this nested page and appears in the order added below.
    PreferenceScreen nestedScreen = getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(Strings.internal_pref_category_subsystems);
    nestedScreen.setSummary(Strings.internal_pref_category_subsystems_descr);
    group.addPreference(nestedScreen);

    PreferenceCategory restrictedModeCategory =
        new PreferenceCategory(this);
    restrictedModeCategory.setTitle(Strings.internal_pref_category_restricted_mode);
    nestedScreen.addPreference(restrictedModeCategory);
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.restrictedmode.RestrictedModeStatusPreference(this));
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.restrictedmode.RestrictedModeTogglePreference(this));
    restrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.restrictedmode.RestrictedModeResetPreference(this));

    PreferenceCategory appRestrictedModeCategory =
        new PreferenceCategory(this);
    appRestrictedModeCategory.setTitle(
        Strings.internal_pref_category_installer_restricted_mode);
    nestedScreen.addPreference(appRestrictedModeCategory);
    // There is one preference per installer, and the string argument tells them apart; a new
    // installer needs another instance here.
    appRestrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.restrictedmode.InstallerRestrictedModePreference(
            this,
            "first_party"
    ));
    appRestrictedModeCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.restrictedmode.InstallerRestrictedModePreference(
            this,
            "vr"
    ));

    // Network stack settings.
    PreferenceCategory networkStackCategory =
        new PreferenceCategory(this);
    networkStackCategory.setTitle(
        Strings.internal_pref_category_network_stack);
    nestedScreen.addPreference(networkStackCategory);

    Preference networkScreenPreference =
        new Preference(this);
    networkScreenPreference.setTitle(
        Strings.debug_pref_network_screen_title);
    networkScreenPreference.setSummary(
        Strings.debug_pref_network_desc);
    networkScreenPreference.setIntent(
        FragmentHostActivity.createIntent(
            this,
            com.facebook.oxygen.appmanager.internal.network.NetworkFragment.class));
    networkStackCategory.addPreference(networkScreenPreference);

    // Logging settings
    PreferenceCategory loggingCategory =
        new PreferenceCategory(this);
    loggingCategory.setTitle(Strings.internal_pref_category_logging);
    nestedScreen.addPreference(loggingCategory);

    // The logging entry comes from debugHelper, which must already be injected when the screen is
    // built.
    loggingCategory.addPreference(debugHelper.createLoggingPreference(this));

    // Analytics settings
    PreferenceCategory analyticsCategory =
        new PreferenceCategory(this);
    analyticsCategory.setTitle(Strings.internal_pref_category_analytics);
    nestedScreen.addPreference(analyticsCategory);
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.analytics.AnalyticsEnabledPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.analytics.AnalyticsUploadPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.analytics.AnalyticsFlushPreference(this));
    analyticsCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.analytics.AnalyticsLogPreference(this));

    PreferenceCategory crashCategory =
        new PreferenceCategory(this);
    crashCategory.setTitle(Strings.internal_pref_category_crash);
    nestedScreen.addPreference(crashCategory);
    crashCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.crash.CrashReportingPreference(this));
    crashCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.crash.CrashTestPreference(this));

    PreferenceCategory birthdayCategory =
        new PreferenceCategory(this);
    birthdayCategory.setTitle(Strings.internal_pref_category_birthday);
    nestedScreen.addPreference(birthdayCategory);
    birthdayCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.configuration.BirthdayConfigPreference(this));
    birthdayCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.configuration.BirthdayConfigResetPreference(this));

    PreferenceCategory simCategory =
        new PreferenceCategory(this);
    simCategory.setTitle(Strings.internal_pref_category_sim);
    nestedScreen.addPreference(simCategory);
    simCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.configuration.SimConfigPreference(this));
    simCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.configuration.SimConfigResetPreference(this));

    PreferenceCategory shortcutCategory =
        new PreferenceCategory(this);
    shortcutCategory.setTitle(Strings.internal_pref_category_shortcuts);
    nestedScreen.addPreference(shortcutCategory);
    final CheckBoxPreference appManagerShortcutPref =
        new CheckBoxPreference(this);
    appManagerShortcutPref.setTitle(Strings.pref_name_create_shortcut_for_stub);
    appManagerShortcutPref.setSummary(Strings.pref_name_create_shortcut_for_stub_desc);
    appManagerShortcutPref.setKey(
        "/oxygen/app_manager/shortcut/create_shortcuts_appmanager");
    // Used only until a value is stored, so shortcut creation starts unchecked.
    appManagerShortcutPref.setDefaultValue(false);
    shortcutCategory.addPreference(appManagerShortcutPref);

    final CheckBoxPreference oxygenStorePref =
        new CheckBoxPreference(this);
    oxygenStorePref.setTitle(Strings.pref_name_create_shortcut_for_stub_play);
    oxygenStorePref.setSummary(Strings.pref_name_create_shortcut_for_stub_play_desc);
    oxygenStorePref.setKey("/oxygen/app_manager/shortcut/create_shortcuts_play");
    // Used only until a value is stored, so this shortcut toggle starts unchecked too.
    oxygenStorePref.setDefaultValue(false);
    shortcutCategory.addPreference(oxygenStorePref);

    PreferenceCategory cleanupCategory =
        new PreferenceCategory(this);
    cleanupCategory.setTitle(Strings.internal_pref_category_cleanup);
    nestedScreen.addPreference(cleanupCategory);
    cleanupCategory.addPreference(
        new com.facebook.oxygen.appmanager.internal.cleanup.CleanupPreference(this));
  }

  private void addStatsPreferences(PreferenceGroup group) {
    // Stats open on a nested page rather than inline in the category.
    PreferenceScreen nestedScreen = getPreferenceManager().createPreferenceScreen(this);
    nestedScreen.setTitle(Strings.internal_pref_category_stats);
    nestedScreen.setSummary(Strings.internal_pref_category_stats_descr);
    group.addPreference(nestedScreen);

    nestedScreen.addPreference(new NetworkStatsPreference(this));
    nestedScreen.addPreference(new com.facebook.oxygen.appmanager.internal.stats.StatsPreference(this));
  }

  /**
   * The type parameter ties the instance to its class at compile time. The same object then serves
   * as the Context used to look up the injector.
   */
  private static <T extends Context> void injectMembers(Class<T> clazz, T instance) {
    injectMembersInternal(clazz, instance, instance);
  }

  // Resolves the injected dependencies of this activity from the context's injector.
  private static void injectMembersInternal(Class clazz, Object self, Context context) {
    // self must be an InternalPreferenceActivity, or the cast below throws. The device ID arrives
    // as a Lazy keyed by DEVICE_ID_KEY and is read through get() when the About category is built.
    InjectionContext injector = ServiceLocator.get(context);
    ((InternalPreferenceActivity) self).setDependencies(
        (com.facebook.oxygen.appmanager.common.settings.UserSettings)
            com.facebook.oxygen.appmanager.common.settings.UserSettingsProvider.get(injector),
        (ActivityLauncher) ActivityLauncher.getInstance(injector),
        (PreferenceHelper) PreferenceHelper.getInstance(injector),
        InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_ID_KEY, injector),
        (com.facebook.oxygen.appmanager.common.debug.DebugHelper)
            com.facebook.oxygen.appmanager.common.debug.DebugHelper.getInstance(injector));
  }
}
