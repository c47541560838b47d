/*
 * Builds the developer settings tree out of android.preference objects. populateScreen is the
 * entry point: it adds six titled categories to the given root screen in a fixed order and hands
 * each one to a private add helper. The helpers fill them with four kinds of item: custom
 * preference types, keyed checkboxes that persist to SharedPreferences, nested sub-screens, and
 * plain entries whose intent opens a fragment through FragmentHostActivity. Every item is built
 * with a Context from the injected context provider. Nested screens come from the
 * PreferenceManager passed in, so that manager must be the one that owns the root. Instances come
 * from create, which resolves the providers while an injection scope is entered.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.appmanager.devex.ui.diagnostics.DiagnosticsFragment;
import com.facebook.oxygen.appmanager.devex.ui.diagnostics.DiagnosticsModePreference;
import com.facebook.oxygen.appmanager.devex.ui.diagnostics.DiagnosticsTokenPreference;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalListFragment;
import com.facebook.oxygen.appmanager.devex.ui.journal.PhoenixStatusFragment;
import com.facebook.oxygen.appmanager.devex.ui.firstparty.FirstPartySettingsListFragment;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.FakeInstallingUpdatePreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ForceRetryPreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ImportanceThresholdPreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.QueuedInstallRetryPreference;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.RetryIntervalPreference;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.SoftRestrictedModePreference;
import com.facebook.oxygen.appmanager.devex.ui.qegroups.QeGroupsFragment;
import com.facebook.oxygen.appmanager.devex.ui.inspect.PackagesFragment;
import com.facebook.oxygen.appmanager.devex.ui.network.NetworkTestFragment;
import com.facebook.oxygen.appmanager.devex.ui.network.NetworkUsagePreference;
import com.facebook.oxygen.appmanager.devex.ui.network.SandboxServerPreference;
import com.facebook.oxygen.appmanager.devex.ui.network.ResetServerPreference;
import com.facebook.oxygen.appmanager.devex.ui.network.ExtendedNetworkPreference;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.InstallerRestrictedModePreference;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.LeaveRestrictedModePreference;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.ResetRestrictedModePreference;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.RestrictedModeStatusPreference;
import com.facebook.oxygen.appmanager.devex.ui.analytics.UploadEventsPreference;
import com.facebook.oxygen.appmanager.devex.ui.analytics.NormalPriorityEventPreference;
import com.facebook.oxygen.appmanager.devex.ui.analytics.HighPriorityEventPreference;
import com.facebook.oxygen.appmanager.devex.ui.analytics.PeriodicEventIntervalPreference;
import com.facebook.oxygen.appmanager.devex.ui.configuration.BirthdayPreference;
import com.facebook.oxygen.appmanager.devex.ui.configuration.ResetBirthdayPreference;
import com.facebook.oxygen.appmanager.devex.ui.configuration.SimPreference;
import com.facebook.oxygen.appmanager.devex.ui.configuration.ResetSimPreference;
import com.facebook.oxygen.appmanager.devex.ui.configuration.AttributionInfoPreference;
import com.facebook.oxygen.appmanager.devex.ui.crash.CrashReportsPreference;
import com.facebook.oxygen.appmanager.devex.ui.crash.CrashStatusPreference;
import com.facebook.oxygen.appmanager.devex.ui.crash.TriggerCrashPreference;
import com.facebook.oxygen.appmanager.devex.ui.deviceinfo.ShowDeviceInfoPreference;
import com.facebook.oxygen.appmanager.devex.ui.localapk.LocalApkPreference;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.SchedulerTogglePreference;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.AlarmIntervalPreference;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.AlarmTriggerPreference;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment;
import com.facebook.oxygen.appmanager.devex.ui.scheduler.CheckUpdatesPreference;
import com.facebook.oxygen.appmanager.devex.ui.scheduler.ForceSyncPreference;
import com.facebook.oxygen.appmanager.devex.ui.storage.StorageVolumePreference;
import com.facebook.oxygen.appmanager.devex.ui.stubinstall.StubInstallFlowFragment;
import com.facebook.oxygen.appmanager.devex.ui.thirdparty.ThirdPartyUpdatesPreference;
import com.facebook.oxygen.appmanager.devex.ui.updates.CheckConsistencyPreference;
import com.facebook.oxygen.appmanager.devex.ui.updates.UpdatesFragment;
import com.facebook.oxygen.appmanager.devex.ui.version.VersionInfoPreference;
import com.facebook.oxygen.appmanager.devex.ui.dogfooder.CheckDogfooderStatusPreference;
import com.facebook.oxygen.appmanager.devex.ui.dogfooder.ClearDogfooderTokenPreference;
import com.facebook.oxygen.appmanager.devex.ui.dogfooder.DeviceIdPreference;
import com.facebook.oxygen.appmanager.devex.ui.download.DownloadListFragment;
import com.facebook.oxygen.appmanager.devex.ui.factorysettings.FactorySettingsPreference;
import com.facebook.oxygen.appmanager.devex.ui.blacklist.BlacklistFragment;
import com.facebook.oxygen.appmanager.devex.ui.installer.InstallerFragment;
import com.facebook.oxygen.appmanager.devex.ui.modules.ModulesListFragment;
import com.facebook.oxygen.appmanager.devex.ui.modularity.ModularityFragment;
import com.facebook.oxygen.appmanager.devex.ui.openstub.OpenStubFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import com.facebook.oxygen.appmanager.devex.ui.gatekeeper.GkQeSyncPreference;
import com.facebook.oxygen.appmanager.devex.ui.gatekeeper.GatekeeperListFragment;
import com.facebook.oxygen.appmanager.devex.ui.managedapps.ManagedAppsFragment;
import com.facebook.oxygen.appmanager.devex.ui.notifications.NotifTestFragment;
import com.facebook.oxygen.appmanager.devex.ui.webinstall.WebInstallDetailsPreference;
import com.facebook.oxygen.appmanager.devex.ui.webinstall.WebInstallFlowFragment;
import com.facebook.preloads.platform.common.app.AppTypeProvider;
import com.facebook.oxygen.common.debug.LogLevelController;

/**
 * Holds only providers and keeps no preference objects between calls. Each populateScreen call
 * builds a fresh set of preferences and appends it, so calling it twice on one root would add
 * every category a second time.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AboutPreferences {

  /**
   * Supplies the Context for every preference and screen built here. get() is called again for
   * each object rather than cached in a field.
   */
  private final Provider<Context> contextProvider;

  /**
   * Yields the DogfooderSettings whose configurePreference prepares the "Use Dogfooder Token"
   * checkbox in the Protocol category.
   */
  private final Provider<DogfooderSettings> preferenceBinderProvider;

  /**
   * Yields the AppTypeProvider whose getFlavor string becomes the second selectable value of the
   * channel list in the Protocol category.
   */
  private final Provider<AppTypeProvider> releaseChannelProvider;

  /**
   * Yields the LogLevelController that builds the log-level entry at the top of the Logging
   * category.
   */
  private final Provider<LogLevelController> loggerProvider;

  /**
   * Child injection context built in the constructor over the caller's context. The context,
   * app-type and dogfooder-settings providers are looked up against it.
   */
  private InjectionContext $scopeNotifier;

  /**
   * Each category is added to rootGroup before its helper fills it, so the category already
   * belongs to the root's hierarchy when children are attached, keyed ones included. Display order
   * follows add order: About, Subsystems, Update Engine, Dogfooder, Protocol, Statistics. Helpers
   * that build nested screens also receive preferenceManager, because a PreferenceScreen is
   * obtained through createPreferenceScreen rather than a constructor.
   */
  protected void populateScreen(
      final PreferenceManager preferenceManager, final PreferenceScreen rootGroup) {

    final PreferenceCategory versionGroup = new PreferenceCategory(contextProvider.get());
    versionGroup.setTitle("About");
    rootGroup.addPreference(versionGroup);
    addVersionPreferences(versionGroup);

    // The Subsystems category itself holds one entry, which opens a nested screen of the same
    // title. All the feature knobs live on that nested screen.
    final PreferenceCategory featuresGroup = new PreferenceCategory(contextProvider.get());
    featuresGroup.setTitle("Subsystems");
    rootGroup.addPreference(featuresGroup);
    addSubsystemsPreferences(preferenceManager, featuresGroup);

    // Update Engine shows the common update entries inline and ends with a "More..." sub-screen.
    final PreferenceCategory updateEngineGroup = new PreferenceCategory(contextProvider.get());
    updateEngineGroup.setTitle("Update Engine");
    rootGroup.addPreference(updateEngineGroup);
    addUpdateEnginePreferences(preferenceManager, updateEngineGroup);

    final PreferenceCategory dogfooderGroup = new PreferenceCategory(contextProvider.get());
    dogfooderGroup.setTitle("Dogfooder");
    rootGroup.addPreference(dogfooderGroup);
    addDogfooderPreferences(dogfooderGroup);

    // Protocol holds the keyed overrides for requests: dogfooder token use, release channel, and
    // release-query tracing.
    final PreferenceCategory protocolGroup = new PreferenceCategory(contextProvider.get());
    protocolGroup.setTitle("Protocol");
    rootGroup.addPreference(protocolGroup);
    addProtocolPreferences(protocolGroup);

    // Statistics works like Subsystems: the category gets one entry that opens a sub-screen.
    final PreferenceCategory statisticsGroup = new PreferenceCategory(contextProvider.get());
    statisticsGroup.setTitle("Statistics");
    rootGroup.addPreference(statisticsGroup);
    addStatisticsPreferences(preferenceManager, statisticsGroup);
  }

  /**
   * Two custom entries shown directly in the About category: version info, then device id.
   */
  private void addVersionPreferences(PreferenceGroup parent) {
    parent.addPreference(new VersionInfoPreference(contextProvider.get()));
    parent.addPreference(new DeviceIdPreference(contextProvider.get()));
  }

  /**
   * The PreferenceManager arrives under the parameter name preferenceGroup and is used only to
   * create the "More..." screen. The inline entries are added first and the sub-screen last, so
   * "More..." sits at the bottom of the category.
   */
  private void addUpdateEnginePreferences(
      final PreferenceManager preferenceGroup, final PreferenceGroup parent) {
    addUpdatePreferences(parent);

    // Attached to parent before it is filled, like the top-level categories. Tapping it opens its
    // contents as a separate page.
    final PreferenceGroup extraGroup = preferenceGroup.createPreferenceScreen(contextProvider.get());
    extraGroup.setTitle("More...");
    extraGroup.setSummary("Full list of preferences for update engine.");
    parent.addPreference(extraGroup);
    addMoreUpdatePreferences(preferenceGroup, extraGroup);
  }

  /**
   * Adds nine update-related entries to preferenceGroup. It runs twice per screen build: once for
   * the Update Engine category and once at the top of the "More..." screen. Each call creates new
   * objects, so both places list the same entries. The first four are custom types that carry
   * their own behavior. The last five are plain entries whose only action is an intent that hosts
   * a fragment in FragmentHostActivity.
   */
  @SuppressLint("DeprecatedClass")
  private void addUpdatePreferences(final PreferenceGroup preferenceGroup) {

    final CheckUpdatesPreference checkUpdatesPreference =
        new CheckUpdatesPreference(contextProvider.get());
    preferenceGroup.addPreference(checkUpdatesPreference);

    final ThirdPartyUpdatesPreference externalCheckUpdatesPreference =
        new ThirdPartyUpdatesPreference(contextProvider.get());
    // Set after construction, so this title replaces any title the custom type assigns in its
    // constructor.
    externalCheckUpdatesPreference.setTitle("Check Neko Direct Updates");
    preferenceGroup.addPreference(externalCheckUpdatesPreference);

    final ForceSyncPreference forceSyncPreference =
        new ForceSyncPreference(contextProvider.get());
    preferenceGroup.addPreference(forceSyncPreference);

    final CheckConsistencyPreference checkConsistencyPreference =
        new CheckConsistencyPreference(contextProvider.get());
    // Title and summary are set here after construction and override any the type assigns itself.
    checkConsistencyPreference.setTitle("Check Consistency");
    checkConsistencyPreference.setSummary(
        "Trigger consistency check in UpdateManager for all current updates");
    preferenceGroup.addPreference(checkConsistencyPreference);

    // A plain Preference with an intent and no click listener starts that intent when tapped. Here
    // the intent opens UpdatesFragment inside FragmentHostActivity.
    final Preference updatesPreference = new Preference(contextProvider.get());
    updatesPreference.setTitle("Updates");
    updatesPreference.setSummary("Manage updates");
    updatesPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(),
            UpdatesFragment.class));
    preferenceGroup.addPreference(updatesPreference);

    final Preference packageListPreference = new Preference(contextProvider.get());
    packageListPreference.setTitle("Releases");
    packageListPreference.setSummary("Review available releases");
    packageListPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), PackagesFragment.class));
    preferenceGroup.addPreference(packageListPreference);

    final Preference downloadListPreference = new Preference(contextProvider.get());
    downloadListPreference.setTitle("Downloads");
    downloadListPreference.setSummary("Manage downloads");
    downloadListPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), DownloadListFragment.class));
    preferenceGroup.addPreference(downloadListPreference);

    final Preference managedAppsPreference = new Preference(contextProvider.get());
    managedAppsPreference.setTitle("Managed Apps");
    managedAppsPreference.setSummary("List Managed Apps");
    managedAppsPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), ManagedAppsFragment.class));
    preferenceGroup.addPreference(managedAppsPreference);

    // Last of the shared entries. Anything added after this call in addMoreUpdatePreferences
    // appears only on the "More..." screen.
    final Preference androidSplitListPreference = new Preference(contextProvider.get());
    androidSplitListPreference.setTitle("Android splits");
    androidSplitListPreference.setSummary("Review installed APK splits");
    androidSplitListPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(),
            ModulesListFragment.class));
    preferenceGroup.addPreference(androidSplitListPreference);
  }

  /**
   * Fills the "More..." screen in this order: the same shared entries as the inline category, then
   * Phoenix status, first-party settings, factory settings, the debug-only Self Updates
   * sub-screen, the Queued Install sub-screen, Installer, the debug-only Journal, and Blacklist.
   * Needs preferenceManager because it creates two nested screens.
   */
  private void addMoreUpdatePreferences(
      final PreferenceManager preferenceManager, final PreferenceGroup preferenceGroup) {
    addUpdatePreferences(preferenceGroup);
    final Preference journalPreference = new Preference(contextProvider.get());
    journalPreference.setTitle("Phoenix");
    journalPreference.setSummary("View phoenix status.");
    journalPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), PhoenixStatusFragment.class));
    preferenceGroup.addPreference(journalPreference);

    final Preference firstPartySettingsPreference = new Preference(contextProvider.get());
    firstPartySettingsPreference.setTitle("First Party Settings");
    firstPartySettingsPreference.setSummary("View and manage first party settings.");
    firstPartySettingsPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(), FirstPartySettingsListFragment.class));
    preferenceGroup.addPreference(firstPartySettingsPreference);

    final FactorySettingsPreference factoryFirstPartySettingsPreference =
        new FactorySettingsPreference(contextProvider.get());
    preferenceGroup.addPreference(factoryFirstPartySettingsPreference);

    // Self Updates is built only when DebugFlags reports a debug build. In other builds its two
    // checkboxes never appear, and nothing on this screen writes their keys.
    if (DebugFlags.isDebugBuild()) {
      final PreferenceScreen selfUpdatesGroup =
          preferenceManager.createPreferenceScreen(contextProvider.get());
      selfUpdatesGroup.setTitle("Self Updates");
      selfUpdatesGroup.setSummary("Self Update related settings (debug builds only)");
      preferenceGroup.addPreference(selfUpdatesGroup);

      // Keyed CheckBoxPreference: toggling it stores a boolean under this key in the manager's
      // SharedPreferences. Renaming the key leaves any value stored under the old one behind. No
      // default is set, so an absent key shows unchecked.
      final CheckBoxPreference selfUpdatePreference = new CheckBoxPreference(contextProvider.get());
      selfUpdatePreference.setKey("/oxygen/app_manager/debug/self_update");
      selfUpdatePreference.setTitle("Allow AppManager Updates");
      selfUpdatePreference.setSummary(
          "Enable updates from internal build to published builds if any available");
      selfUpdatesGroup.addPreference(selfUpdatePreference);

      // Same pattern under its own key. Both self-update checkboxes carry the same summary text.
      final CheckBoxPreference selfInstallerUpdatePreference =
          new CheckBoxPreference(contextProvider.get());
      selfInstallerUpdatePreference.setKey("/oxygen/app_manager/debug/installer_update");
      selfInstallerUpdatePreference.setTitle("Allow Installer Updates");
      selfInstallerUpdatePreference.setSummary(
          "Enable updates from internal build to published builds if any available");
      selfUpdatesGroup.addPreference(selfInstallerUpdatePreference);
    }

    // Queued Install is built in every build type. It groups five custom queued-install controls
    // followed by an Active Processes entry.
    final PreferenceScreen queuedInstallGroup =
        preferenceManager.createPreferenceScreen(contextProvider.get());
    queuedInstallGroup.setTitle("Queued Install");
    queuedInstallGroup.setSummary("Manage queued installs preferences");
    preferenceGroup.addPreference(queuedInstallGroup);

    final QueuedInstallRetryPreference queuedInstallRetry =
        new QueuedInstallRetryPreference(contextProvider.get());
    queuedInstallGroup.addPreference(queuedInstallRetry);

    final ForceRetryPreference queuedInstallForceRetry =
        new ForceRetryPreference(contextProvider.get());
    queuedInstallGroup.addPreference(queuedInstallForceRetry);

    final ImportanceThresholdPreference queuedInstallImportanceThreshold =
        new ImportanceThresholdPreference(contextProvider.get());
    queuedInstallGroup.addPreference(queuedInstallImportanceThreshold);

    final RetryIntervalPreference queuedInstallRetryInterval =
        new RetryIntervalPreference(contextProvider.get());
    queuedInstallGroup.addPreference(queuedInstallRetryInterval);

    final FakeInstallingUpdatePreference queuedInstallFakeFlow =
        new FakeInstallingUpdatePreference(contextProvider.get());
    queuedInstallGroup.addPreference(queuedInstallFakeFlow);

    // Added after the custom controls, so the fragment link sits at the bottom of the Queued
    // Install screen.
    final Preference queuedInstallActiveProcesses = new Preference(contextProvider.get());
    queuedInstallActiveProcesses.setTitle("Active Processes");
    queuedInstallActiveProcesses.setSummary("Shows detailed info about active processes.");
    queuedInstallActiveProcesses.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), ActiveProcessListFragment.class));
    queuedInstallGroup.addPreference(queuedInstallActiveProcesses);

    final Preference installerPreference = new Preference(contextProvider.get());
    installerPreference.setTitle("Installer");
    installerPreference.setSummary("Stress testing installer");
    installerPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), InstallerFragment.class));
    preferenceGroup.addPreference(installerPreference);

    // Journal is another debug-only entry. In other builds the list goes straight from Installer
    // to Blacklist.
    if (DebugFlags.isDebugBuild()) {
      final Preference journal = new Preference(contextProvider.get());
      journal.setTitle("Journal");
      journal.setSummary("View Journal");
      journal.setIntent(
          FragmentHostActivity.createIntent(contextProvider.get(), JournalListFragment.class));
      preferenceGroup.addPreference(journal);
    }

    final Preference blacklistPreference = new Preference(contextProvider.get());
    blacklistPreference.setTitle("Blacklist");
    blacklistPreference.setSummary("View and manage installation blacklist");
    blacklistPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), BlacklistFragment.class));
    preferenceGroup.addPreference(blacklistPreference);
  }

  /**
   * Two custom entries: check dogfooder status, then clear the dogfooder token.
   */
  private void addDogfooderPreferences(final PreferenceGroup parent) {
    parent.addPreference(new CheckDogfooderStatusPreference(contextProvider.get()));
    parent.addPreference(new ClearDogfooderTokenPreference(contextProvider.get()));
  }

  /**
   * Builds the three protocol overrides. The token checkbox is passed to configurePreference
   * before its title, summary and default are set. Because of that order, the values set here
   * replace any the settings object assigns to those same fields.
   */
  private void addProtocolPreferences(final PreferenceGroup parent) {
    final Preference dogfooderTokenPreference = new CheckBoxPreference(
        contextProvider.get());
    preferenceBinderProvider.get().configurePreference(dogfooderTokenPreference);
    dogfooderTokenPreference.setTitle("Use Dogfooder Token.");
    dogfooderTokenPreference.setSummary(
        "Use dogfooder access token instead of application access token.");
    // As with any persisted preference, this default applies only while its key holds no stored
    // value. A stored false is kept.
    dogfooderTokenPreference.setDefaultValue(true);
    parent.addPreference(dogfooderTokenPreference);

    // Entry values and display names are matched by index. Picking "PUBLIC_APP_ID (PUBLIC)" stores
    // "PUBLIC_APP_ID". Picking the second name, the flavor plus " (TESTING)", stores the bare
    // flavor string. Each array makes its own getFlavor call, and the pair stays aligned as long
    // as both calls return the same flavor.
    final String[] channelAppIds = {"PUBLIC_APP_ID", releaseChannelProvider.get().getFlavor()};

    final String[] channelAppIdNames = {"PUBLIC_APP_ID (PUBLIC)",
        releaseChannelProvider.get().getFlavor() + " (TESTING)"};
    final ListPreference channelAppIdPreference = new ListPreference(contextProvider.get());
    // ListPreference stores the chosen entry value under this key, not the display name. No
    // default is set, so nothing is stored from this screen until a choice is made.
    channelAppIdPreference.setKey("/oxygen/app_manager/debug/channel_app_id");
    channelAppIdPreference.setTitle("Use Channel");
    channelAppIdPreference.setSummary("Override release channel used for fetching updates.");
    channelAppIdPreference.setEntries(channelAppIdNames);
    channelAppIdPreference.setEntryValues(channelAppIds);
    parent.addPreference(channelAppIdPreference);

    final CheckBoxPreference releaseFilterTracePreference =
        new CheckBoxPreference(contextProvider.get());
    // Off by default. Checking it stores true under this key.
    releaseFilterTracePreference.setKey("/oxygen/app_manager/debug/force_release_filter_debugging");
    releaseFilterTracePreference.setTitle("Force Release Query Tracing");
    releaseFilterTracePreference.setSummary(
        "Forces release filter query tracing on server for any requests"
            + " that talk to release query endpoint.");
    releaseFilterTracePreference.setDefaultValue(false);
    parent.addPreference(releaseFilterTracePreference);
  }

  /**
   * Creates the Subsystems sub-screen, attaches it to parent at once, then fills it with
   * categories in display order: Restricted Mode, Installer Restricted Mode, Diagnostics,
   * Gatekeepers and Quick Experiments, Network stack, Logging, Preferences, Modularity, Open
   * Stubs, Analytics, PeriodicWork, Crash, Birthday, Sim, Attribution, Flows, Notifications,
   * Device Info, LocalAPK Status, Web Install Details, and Qe Exposure Logging Debug. Four of
   * these come from small helpers called partway through, and their place in the list is fixed by
   * where those calls sit.
   */
  @SuppressLint("DeprecatedMethod")
  private void addSubsystemsPreferences(
      final PreferenceManager preferenceManager, final PreferenceGroup parent) {

    final PreferenceScreen featureScreen =
        preferenceManager.createPreferenceScreen(contextProvider.get());
    featureScreen.setTitle("Subsystems");
    featureScreen.setSummary("Knobs and switches for all parts of the app.");
    parent.addPreference(featureScreen);

    // Four self-contained custom controls: status, leave, reset and soft mode, in that order.
    final PreferenceCategory restrictedModeGroup = new PreferenceCategory(contextProvider.get());
    restrictedModeGroup.setTitle("Restricted Mode");
    featureScreen.addPreference(restrictedModeGroup);
    restrictedModeGroup.addPreference(new RestrictedModeStatusPreference(contextProvider.get()));
    restrictedModeGroup.addPreference(new LeaveRestrictedModePreference(contextProvider.get()));
    restrictedModeGroup.addPreference(new ResetRestrictedModePreference(contextProvider.get()));
    restrictedModeGroup.addPreference(new SoftRestrictedModePreference(contextProvider.get()));

    final PreferenceCategory installerRestrictedModeGroup = new PreferenceCategory(
        contextProvider.get());
    installerRestrictedModeGroup.setTitle("Installer Restricted Mode");
    featureScreen.addPreference(installerRestrictedModeGroup);
    // Two instances of one type, told apart only by the two string arguments passed to the
    // constructor.
    installerRestrictedModeGroup.addPreference(
        new InstallerRestrictedModePreference(
            contextProvider.get(), "first_party", "acme apps"));
    installerRestrictedModeGroup.addPreference(
        new InstallerRestrictedModePreference(contextProvider.get(), "vr", "vr apps"));

    final PreferenceCategory diagnosticsGroup = new PreferenceCategory(contextProvider.get());
    diagnosticsGroup.setTitle("Diagnostics");
    featureScreen.addPreference(diagnosticsGroup);
    // Report Diagnostics has no summary, only an intent to DiagnosticsFragment. The mode and token
    // controls follow it.
    final Preference diagnosePreference = new Preference(contextProvider.get());
    diagnosePreference.setTitle("Report Diagnostics");
    diagnosePreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), DiagnosticsFragment.class));
    diagnosticsGroup.addPreference(diagnosePreference);
    diagnosticsGroup.addPreference(new DiagnosticsModePreference(contextProvider.get()));
    diagnosticsGroup.addPreference(new DiagnosticsTokenPreference(contextProvider.get()));

    // The sync control comes first, then two entries that open the gatekeeper list and the QE
    // groups fragment.
    final PreferenceCategory gatekeeperGroup = new PreferenceCategory(contextProvider.get());
    gatekeeperGroup.setTitle("Gatekeepers and Quick Experiments");
    featureScreen.addPreference(gatekeeperGroup);
    gatekeeperGroup.addPreference(new GkQeSyncPreference(contextProvider.get()));
    final Preference managedGatekeepersPreference = new Preference(contextProvider.get());
    managedGatekeepersPreference.setTitle("Manage gatekeepers");
    managedGatekeepersPreference.setSummary("View and modify gatekeepers.");
    managedGatekeepersPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), GatekeeperListFragment.class));
    gatekeeperGroup.addPreference(managedGatekeepersPreference);
    final Preference managedQuickExperimentPreference = new Preference(contextProvider.get());
    managedQuickExperimentPreference.setTitle("Manage QEs");
    managedQuickExperimentPreference.setSummary("View and modify QEs.");
    managedQuickExperimentPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), QeGroupsFragment.class));
    gatekeeperGroup.addPreference(managedQuickExperimentPreference);

    final PreferenceCategory networkGroup = new PreferenceCategory(contextProvider.get());
    networkGroup.setTitle("Network stack");
    featureScreen.addPreference(networkGroup);
    final Preference networkTestPreference = new Preference(contextProvider.get());
    networkTestPreference.setTitle("Network Test");
    networkTestPreference.setSummary("Helps test pooled connections and timeouts");
    networkTestPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(),
            NetworkTestFragment.class));
    networkGroup.addPreference(networkTestPreference);

    // The reset entry receives this sandbox-server preference object itself, so the sandbox entry
    // must be constructed first. Adding them in the same order keeps reset directly below it.
    final SandboxServerPreference advancedPrefPort1 =
        new SandboxServerPreference(contextProvider.get());
    networkGroup.addPreference(advancedPrefPort1);
    final ResetServerPreference advancedPrefPort2 =
        new ResetServerPreference(contextProvider.get(), advancedPrefPort1);
    networkGroup.addPreference(advancedPrefPort2);

    final PreferenceCategory loggingGroup = new PreferenceCategory(contextProvider.get());
    loggingGroup.setTitle("Logging");
    featureScreen.addPreference(loggingGroup);
    // The log-level entry is built by LogLevelController, not here, so its type, key and values
    // come from that controller.
    loggingGroup.addPreference(loggerProvider.get().createLogLevelPreference(contextProvider.get()));
    // Its key starts with /preloads/ rather than the /oxygen/app_manager/ prefix of the other
    // debug keys here. No default is set, so it starts unchecked until a value is stored.
    final CheckBoxPreference detailedIntentLogging = new CheckBoxPreference(contextProvider.get());
    detailedIntentLogging.setTitle("Intent Details");
    detailedIntentLogging.setSummary(
        "When enabled logging intents includes all intent data in the logs.");
    detailedIntentLogging.setKey("/preloads/debug/intent/detailed");
    loggingGroup.addPreference(detailedIntentLogging);

    // These three calls sit between Logging and Analytics, placing the Preferences, Modularity and
    // Open Stubs categories at that spot and in that order.
    addSharedPrefsPreferences(featureScreen);
    addModularityPreferences(featureScreen);
    addOpenStubsPreferences(featureScreen);

    final PreferenceCategory analyticsGroup = new PreferenceCategory(contextProvider.get());
    analyticsGroup.setTitle("Analytics");
    featureScreen.addPreference(analyticsGroup);
    analyticsGroup.addPreference(new UploadEventsPreference(contextProvider.get()));
    analyticsGroup.addPreference(new NormalPriorityEventPreference(contextProvider.get()));
    analyticsGroup.addPreference(new HighPriorityEventPreference(contextProvider.get()));
    analyticsGroup.addPreference(new PeriodicEventIntervalPreference(contextProvider.get()));

    // Called here so PeriodicWork lands between Analytics and Crash.
    addPeriodicWorkPreferences(featureScreen);

    final PreferenceCategory crashGroup = new PreferenceCategory(contextProvider.get());
    crashGroup.setTitle("Crash");
    featureScreen.addPreference(crashGroup);
    crashGroup.addPreference(new CrashStatusPreference(contextProvider.get()));
    crashGroup.addPreference(new TriggerCrashPreference(
        contextProvider.get()));
    crashGroup.addPreference(new CrashReportsPreference(
        contextProvider.get()));

    // Birthday and Sim each pair a custom display entry with a matching reset entry.
    final PreferenceCategory birthdayGroup = new PreferenceCategory(contextProvider.get());
    birthdayGroup.setTitle("Birthday");
    featureScreen.addPreference(birthdayGroup);
    birthdayGroup.addPreference(new BirthdayPreference(contextProvider.get()));
    birthdayGroup.addPreference(new ResetBirthdayPreference(contextProvider.get()));

    final PreferenceCategory simGroup = new PreferenceCategory(contextProvider.get());
    simGroup.setTitle("Sim");
    featureScreen.addPreference(simGroup);
    simGroup.addPreference(new SimPreference(contextProvider.get()));
    simGroup.addPreference(new ResetSimPreference(contextProvider.get()));

    final PreferenceCategory attributionGroup = new PreferenceCategory(contextProvider.get());
    attributionGroup.setTitle("Attribution");
    featureScreen.addPreference(attributionGroup);
    attributionGroup.addPreference(new AttributionInfoPreference(contextProvider.get()));

    final PreferenceCategory flowsGroup = new PreferenceCategory(contextProvider.get());
    flowsGroup.setTitle("Flows");
    featureScreen.addPreference(flowsGroup);

    final Preference stubInstallFlowPreference = new Preference(contextProvider.get());
    stubInstallFlowPreference.setTitle("Stub Install Flow");
    stubInstallFlowPreference.setSummary("Test stub flows without installing stubs.");
    stubInstallFlowPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(),
            StubInstallFlowFragment.class));
    flowsGroup.addPreference(stubInstallFlowPreference);

    // The three web-install entries open the same WebInstallFlowFragment. V1 sends no extra. V2
    // and V3 add an int extra "use_adapter" of 2 and 3, which the fragment can read from its
    // intent.
    final Preference webInstallFlowPreference = new Preference(contextProvider.get());
    webInstallFlowPreference.setTitle("Web Install Flow V1(deprecated)");
    webInstallFlowPreference.setSummary("Web install flows (V1) without installing stubs.");
    webInstallFlowPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(),
            WebInstallFlowFragment.class));
    flowsGroup.addPreference(webInstallFlowPreference);

    final Preference webInstallFlowV2Preference = new Preference(contextProvider.get());
    webInstallFlowV2Preference.setTitle("Web Install Flow V2");
    webInstallFlowV2Preference.setSummary("Web install flows (V2) without installing stubs.");
    // Intent.putExtra returns the same Intent, so the chained call hands setIntent an intent
    // already carrying use_adapter = 2.
    webInstallFlowV2Preference.setIntent(
        FragmentHostActivity.createIntent(
                contextProvider.get(),
                WebInstallFlowFragment.class)
            .putExtra("use_adapter", 2));
    flowsGroup.addPreference(webInstallFlowV2Preference);

    final Preference webInstallFlowV3Preference = new Preference(contextProvider.get());
    webInstallFlowV3Preference.setTitle("Web Install Flow V3");
    webInstallFlowV3Preference.setSummary("Web install flows (V3) without installing stubs.");
    webInstallFlowV3Preference.setIntent(
        FragmentHostActivity.createIntent(
                contextProvider.get(),
                WebInstallFlowFragment.class)
            .putExtra("use_adapter", 3));
    flowsGroup.addPreference(webInstallFlowV3Preference);

    final PreferenceCategory notificationsGroup = new PreferenceCategory(contextProvider.get());
    notificationsGroup.setTitle("Notifications");
    featureScreen.addPreference(notificationsGroup);

    final Preference notificationPreference = new Preference(contextProvider.get());
    notificationPreference.setTitle("Notification Testing");
    notificationPreference.setSummary("Test notification related flows.");
    notificationPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), NotifTestFragment.class));
    notificationsGroup.addPreference(notificationPreference);

    final PreferenceCategory deviceInfoGroup = new PreferenceCategory(contextProvider.get());
    deviceInfoGroup.setTitle("Device Info");
    featureScreen.addPreference(deviceInfoGroup);
    deviceInfoGroup.addPreference(new ShowDeviceInfoPreference(contextProvider.get()));

    final PreferenceCategory localApkGroup = new PreferenceCategory(contextProvider.get());
    localApkGroup.setTitle("LocalAPK Status");
    featureScreen.addPreference(localApkGroup);
    localApkGroup.addPreference(new LocalApkPreference(contextProvider.get()));

    final PreferenceCategory installDetailsGroup = new PreferenceCategory(contextProvider.get());
    installDetailsGroup.setTitle("Web Install Details");
    featureScreen.addPreference(installDetailsGroup);
    installDetailsGroup.addPreference(new WebInstallDetailsPreference(contextProvider.get()));

    // Last category on the Subsystems screen.
    final PreferenceCategory qeLoggingDebugGroup = new PreferenceCategory(contextProvider.get());
    qeLoggingDebugGroup.setTitle("Qe Exposure Logging Debug");
    featureScreen.addPreference(qeLoggingDebugGroup);

    final CheckBoxPreference exposureDebugEnabledPreference =
        new CheckBoxPreference(contextProvider.get());
    exposureDebugEnabledPreference.setTitle("Enabled");
    exposureDebugEnabledPreference.setSummary(
        "Enables UI toasts and Logcat logs when exposure is logged");
    // Unlike the other keys in this class, this one has no leading slash. The string must stay
    // exactly as written for any value already stored to be found.
    exposureDebugEnabledPreference.setKey("oxygen/appmanager/common/qe/exposure_debug_enabled");
    qeLoggingDebugGroup.addPreference(exposureDebugEnabledPreference);
  }

  /**
   * One category with a single entry that opens ModularityFragment. It has the same shape as the
   * open-stubs helper below.
   */
  private void addModularityPreferences(final PreferenceScreen featureScreen) {
    final PreferenceCategory category = new PreferenceCategory(contextProvider.get());
    category.setTitle("Modularity");
    featureScreen.addPreference(category);
    final Preference litePreference = new Preference(contextProvider.get());
    litePreference.setTitle("Modularity API");
    litePreference.setSummary("Test out modularity API functionality");
    litePreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), ModularityFragment.class));
    category.addPreference(litePreference);
  }

  /**
   * One category with a single entry that opens OpenStubFragment.
   */
  private void addOpenStubsPreferences(final PreferenceScreen featureScreen) {
    final PreferenceCategory category = new PreferenceCategory(contextProvider.get());
    category.setTitle("Open Stubs");
    featureScreen.addPreference(category);
    final Preference litePreference = new Preference(contextProvider.get());
    litePreference.setTitle("OpenStubs API");
    litePreference.setSummary("Test out open stub API functionality");
    litePreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), OpenStubFragment.class));
    category.addPreference(litePreference);
  }

  /**
   * One category whose only entry opens PreferenceListFragment. The summary describes that
   * fragment as a read-only list of SharedPreferences keys and values.
   */
  private void addSharedPrefsPreferences(PreferenceScreen featureScreen) {
    final PreferenceCategory category = new PreferenceCategory(contextProvider.get());
    category.setTitle("Preferences");
    featureScreen.addPreference(category);
    final Preference preferenceListPreference = new Preference(contextProvider.get());
    preferenceListPreference.setTitle("All SharedPreferences entries");
    preferenceListPreference.setSummary(
        "Click to see a read-only list of all preference keys and values");
    preferenceListPreference.setIntent(
        FragmentHostActivity.createIntent(
            contextProvider.get(), PreferenceListFragment.class));
    category.addPreference(preferenceListPreference);
  }

  /**
   * Three custom scheduler controls, in the order toggle, interval and trigger, then an entry that
   * opens PeriodicWorkListFragment.
   */
  private void addPeriodicWorkPreferences(PreferenceScreen featureScreen) {
    PreferenceCategory category = new PreferenceCategory(contextProvider.get());
    category.setTitle("PeriodicWork");
    featureScreen.addPreference(category);
    category.addPreference(new SchedulerTogglePreference(contextProvider.get()));
    category.addPreference(new AlarmIntervalPreference(contextProvider.get()));
    category.addPreference(new AlarmTriggerPreference(contextProvider.get()));
    final Preference alarmListPreference = new Preference(contextProvider.get());
    alarmListPreference.setTitle("Force PeriodicWork");
    alarmListPreference.setSummary("Click to see a list of periodic works");
    alarmListPreference.setIntent(
        FragmentHostActivity.createIntent(contextProvider.get(), PeriodicWorkListFragment.class));
    category.addPreference(alarmListPreference);
  }

  /**
   * Same pattern as Subsystems: the passed category gets one entry that opens a nested screen. The
   * local named statisticsGroup is that nested screen, not the category built in populateScreen.
   * It holds network usage, extended network and storage volume entries, in that order.
   */
  private void addStatisticsPreferences(
      final PreferenceManager preferenceManager, final PreferenceGroup preferenceGroup) {
    final PreferenceScreen statisticsGroup =
        preferenceManager.createPreferenceScreen(contextProvider.get());
    statisticsGroup.setTitle("Statistics");
    statisticsGroup.setSummary("Vital stats about application.");
    preferenceGroup.addPreference(statisticsGroup);
    final NetworkUsagePreference networkUsagePreference =
        new NetworkUsagePreference(contextProvider.get());
    statisticsGroup.addPreference(networkUsagePreference);
    final Preference extendedNetworkUsagePreference =
        new ExtendedNetworkPreference(contextProvider.get());
    statisticsGroup.addPreference(extendedNetworkUsagePreference);
    final Preference storageVolumePreference =
        new StorageVolumePreference(contextProvider.get());
    statisticsGroup.addPreference(storageVolumePreference);
  }

  /**
   * enterScope makes $injectionContext current while the constructor looks up its providers. The
   * finally block calls exitScope even when construction throws, so the scope is always closed
   * before create returns or rethrows.
   */
  public static final AboutPreferences create(InjectionContext $injectionContext, Object $caller) {
    try {
      InjectorRegistry.enterScope($injectionContext);
      return new AboutPreferences($injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Stores providers only. The constructor calls get() on none of them, so the Context, settings,
   * app-type and logger objects are first requested when populateScreen runs.
   */
  public AboutPreferences(InjectionContext $injectionContext2) {
      this.$scopeNotifier = new InjectionContext(0, $injectionContext2);
      this.contextProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, $scopeNotifier);
      this.releaseChannelProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.appType, $scopeNotifier);
      this.loggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOG_LEVEL_CONTROLLER);
      this.preferenceBinderProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.DOGFOODER_SETTINGS, $scopeNotifier);
  }

}
