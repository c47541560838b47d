/*
 * A Robolectric lifecycle plugin that runs before each test's application state is set up and puts
 * the app's static singletons back to unset. Each reset goes through reflection by class name and
 * field name. A class that cannot be found is skipped, so the list can name classes that a given
 * build lacks. The plugin also clears JobIntentService's cached enqueuers and, only when
 * start.args is set, moves the emulated clock forward by the host's current epoch milliseconds.
 */
package start;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps one class loader for many tests, but each test stands for a new process of the
 * app: the process-wide statics the start rests on (the application's single-instance guard and
 * the init gate) start unset again. The start's device clock is the host's.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    // The start's device clock (Robolectric's, which the app's clock reads) starts at the host's time.
    if (System.getProperty("start.args") != null) {
      org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(System.currentTimeMillis()));
    }
    // This guard is a boolean, so it is reset to false; every other field in the list is set to
    // null.
    reset("com.facebook.oxygen.common.application.BaseApplication", "instanceCreated", false);
    // The restricted-mode controller, module, manager and state delegate are cleared together so
    // that none of them keeps a reference to an earlier test's objects.
    reset("com.facebook.oxygen.common.init.InitGate", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeControllerImpl", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModuleBase", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.impl.RestrictedModeManager", "instance", null);
    reset("com.facebook.oxygen.common.restrictedmode.RestrictedModeState", "delegate", null);
    // The platform's process-wide singletons.
    reset("com.facebook.preloads.platform.common.app.AppTypeProvider", "instance", null);
    reset("com.facebook.preloads.platform.common.periodicwork.PeriodicWorkGuard", "instance", null);
    // Field names differ from class to class (INSTANCE, instance, sInstance and others) and must
    // match exactly, because only a missing class is caught and a wrong field name is not.
    reset("com.facebook.preloads.platform.common.periodicwork.PeriodicWorkJobScheduler", "INSTANCE", null);
    reset("com.facebook.preloads.platform.common.app.AppModule", "appVersionInstance", null);
    reset("com.facebook.preloads.platform.common.counters.reporting.CountersReporter", "INSTANCE", null);
    // The counters store, module, storage and database are all cleared, since a cached database
    // object would span two tests.
    reset("com.facebook.preloads.platform.common.counters.store.CountersStore", "INSTANCE", null);
    reset("com.facebook.preloads.platform.common.counters.store.CountersModule", "INSTANCE", null);
    reset("com.facebook.preloads.platform.common.counters.db.CountersSqlStorage", "instance", null);
    reset("com.facebook.preloads.platform.common.counters.db.CountersDatabase", "instance", null);
    // The store and the module's cached ID are both cleared, otherwise a new test could read the
    // previous test's device ID.
    reset("com.facebook.preloads.platform.common.deviceid.DeviceIdStore", "instance", null);
    reset("com.facebook.preloads.platform.common.deviceid.DeviceIdModule", "deviceId", null);
    reset("com.facebook.preloads.platform.common.prefs.PreferenceChangeDispatcher", "instance", null);
    // Cached SharedPreferences would still belong to the previous application.
    reset("com.facebook.preloads.platform.common.prefs.SharedPreferencesModule", "sharedPreferences", null);
    reset("com.facebook.preloads.platform.support.http.attribution.dump.DataAttributionManager", "sInstance", null);
    reset("com.facebook.preloads.platform.support.http.method.ApiMethodCallerImpl", "sInjectorInstance", null);
    // Tests bind their own interceptors for each test, so a client cached from an earlier test
    // would keep that test's interceptor chain.
    reset("com.facebook.preloads.platform.support.http.client.HttpClientModule", "httpClient", null);
    reset("com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore2", "instance", null);
    reset("com.facebook.oxygen.common.jobqueue.JobQueueManager", "instance", null);
    // The package cache and the package-event dispatchers and listeners are reset as a group, so
    // none of them stays registered from the previous process.
    reset("com.facebook.oxygen.common.packages.cache.PackageInfoCache", "instance", null);
    reset("com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedDispatcher", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.fused.FusedGate", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.fused.FusedPackageListenerDispatcher", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.fused.FusedManifestPackageEventListener", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.fused.FusedRegisteredPackageEventListener", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.manifest.ManifestPackageListenerDispatcher", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.registered.RegisteredPackageListenerDispatcher", "instance", null);
    reset("com.facebook.oxygen.common.packages.event.registered.RegisteredPackageEventReceiver", "instance", null);
    reset("com.facebook.oxygen.common.downloadmanager.analytics.DownloadAnalyticsLogger", "instance", null);
    // download + install's process-wide singletons.
    reset("com.facebook.oxygen.appmanager.download.FileDownloader", "sInstance", null);
    reset("com.facebook.oxygen.appmanager.download.DownloadProgressDispatcher", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.DownloadCompleteDispatcher", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.api.android.DownloadProgressDispatcher", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadProgressDispatcher", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.extras.ExtrasStore", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadCompleteDispatcher", "instance", null);
    reset("com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadObserverRegistry", "instance", null);
    reset("com.facebook.oxygen.appmanager.installer.tritium.token.TokenRequestFactory", "instance", null);
    reset("com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore", "instance", null);
    reset("com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager", "instance", null);
    // first party's process-wide singletons.
    reset("com.facebook.oxygen.appmanager.sso.SsoInitializer", "instance", null);
    reset("com.facebook.oxygen.appmanager.sso.SsoPackageListener", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.tos.TosManager", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.tos.TosStateRefresher", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.xapp_qe.XAppQeParameterProvider", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsDatabase", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataStorage", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.crashreporter.data.CrashReporterDatabase", "instance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.settings.a.SettingsListenerDispatcher", "sInstance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsDatabase", "sInstance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage", "sInstance", null);
    reset("com.facebook.oxygen.appmanager.firstparty.settings.FirstPartyForceSyncManager", "instance", null);
    // JobIntentService keeps each service's enqueuer, holding the old process's JobScheduler.
    ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
        androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
  }

  private static void reset(String className, String field, Object value) {
    try {
      // Class.forName also initialises the class, so its static initialisers run before the field
      // is overwritten.
      ReflectionHelpers.setStaticField(Class.forName(className), field, value);
    } catch (ClassNotFoundException e) {
      // Not in this build.
    }
  }
}
