/*
 * Runs a series of device-configuration checks and shows each outcome as a row in a ListView.
 * Check helpers create Entry objects and hand them to the UI executor to be appended. They may
 * later change a pending entry's summary, success and loading flags and post an adapter refresh.
 * Every warning or failed row sets the shared volatile hasFailures flag, which runChecks reads
 * after all checks and passes to postFinish. The partner section compares the local partner ID
 * from FactorySettingsStorage with the value returned by the release protocol client, and checks
 * config file modes through a reflective stat call.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.system.OsConstants;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.periodic.AppManagerStatsReporter;
import com.facebook.oxygen.appmanager.compression.ZSTDNativeLibrary;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.deviceinfo.permissions.PermissionChecker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettings;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.factorysettings.SettingInfo;
import com.facebook.oxygen.appmanager.protocol.common.FirstPartyInfo;
import com.facebook.oxygen.appmanager.protocol.common.StringHolder;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;

/**
 * Activity which displays diagnostic information about the device configuration. It checks the
 * preloaded apps and the partner ID configuration, and compares the local partner ID with the one
 * returned by the server.
 */
public class DeviceInfoActivity extends AuditedFragment {

  /**
   * Bits of a POSIX st_mode for write and read access by others (octal 0002 and 0004). They are
   * masked against the mode from readFileMode, so 0644 has the read bit set and the write bit
   * clear.
   */
  private static final int otherWriteBit = OsConstants.S_IWOTH;
  private static final int otherReadBit = OsConstants.S_IROTH;

  /**
   * These views and the adapter are assigned only in setUpViews. refresh and the bind helpers use
   * them, so calling refresh before setUpViews dereferences a null adapter.
   */
  ListView listView;
  DeviceInfoActivity.EntryAdapter adapter;
  ProgressBar progressBar;

  /**
   * Set by flagFailure from warnings, failed rows and a failed server fetch. runChecks resets it
   * at its start and reads it at its end; volatile so a write on one thread is seen by a read on
   * another.
   */
  private volatile boolean hasFailures;
  /**
   * This app's own PackageInfo, loaded in setUpViews and read only for the version shown in the
   * About dialog.
   */
  private PackageInfo packageInfo;

  /**
   * Each dependency is held as a provider from InjectorRegistry and fetched with get() at the
   * point of use. executorService is bound to the UI executor and carries every view update.
   * listeningExecutor is the background executor used for the checks and the report fetch.
   */
  private final Provider<ExecutorService> executorService =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);
  private final Provider<FluentCallbacks> callbackManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  final Provider<ReleaseProtocolClient> protocolClient =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this);
  final Provider<AppManagerStatsReporter>
      deviceInfoLogger =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.APP_MANAGER_STATS_REPORTER, this);
  private final Provider<RestrictedModeController>
      restrictedMode =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this);
  private final Provider<FactorySettingsStorage>
      factorySettings =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, this);
  private final Provider<SimTracker>
      configuration =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SIM_TRACKER, this);
  private final Provider<PackageManager>
      packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<PackageEnumerator>
      packageEnumerator =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);
  private final Provider<PowerManager>
      powerManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.POWER_MANAGER, this);
  private final Provider<PermissionChecker>
      otaChecker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PERMISSION_CHECKER_ID, this);
  private final Provider<DeviceInfoVisibilityGate>
      visibilityGate =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.VISIBILITY_GATE_ID, this);
  private final Provider<ZSTDNativeLibrary>
      nativeLibrary =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.NATIVE_LIBRARY_ID, this);
  private final Provider<FeatureFlags>
      gatekeepers = InjectorRegistry.getProvider(BindingIds.BindingKeys.GATEKEEPERS_ID, this);
  private final Provider<QuickExperimentProvider>
      qeExposures = InjectorRegistry.getProvider(BindingIds.BindingKeys.QE_EXPOSURES_ID, this);
  private final Provider<HiddenApiChecker>
      appChecker = InjectorRegistry.getProvider(BindingIds.BindingKeys.HIDDEN_API_CHECKER, this);

  /**
   * Saved by onCreateOptionsMenu and null until the menu is created, which setRefreshVisible
   * checks for.
   */
  private Menu menu;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Leaves restricted mode automatically, then starts the visibility gate checks with
    // DeviceInfoGateCallbacks. No content view is set here, so the list and adapter exist only
    // once setUpViews runs.
    super.onCreate(savedInstanceState);
    restrictedMode.get().exitUnrestricted(UnrestrictedExitMode.AUTOMATIC, "deviceinfo", "by-design");
    visibilityGate.get().runChecks(this, new DeviceInfoGateCallbacks(this));
  }

  final void setUpViews() {
    setContentView(ResourceIds.LayoutRes.activity_deviceinfo);
    try {
      // Reads this package's own info with no extra flags; a missing own package is treated as
      // impossible and rethrown unchecked.
      packageInfo = packageManager.get().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }

    // The adapter and progress bar must be assigned before the refresh call below, which clears
    // the adapter and shows the progress bar.
    adapter = new DeviceInfoActivity.EntryAdapter();
    getActionBar().setTitle(ResourceIds.StringRes.deviceinfo_toolbar_title);
    listView = (ListView) findViewById(ResourceIds.IdRes.list);
    listView.setAdapter(adapter);
    progressBar = (ProgressBar) findViewById(ResourceIds.IdRes.progress_bar);

    refresh();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuRes.menu_main, menu);
    // Kept so setRefreshVisible can toggle the refresh item later.
    this.menu = menu;
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    // The refresh branch does not return true, so after starting a refresh the call still reaches
    // super.onOptionsItemSelected.
    if (id == ResourceIds.IdRes.deviceinfo_menu_refresh) {
      refresh();
    } else if (id == ResourceIds.IdRes.deviceinfo_menu_about) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("About");
      // Shows versionName and versionCode from packageInfo, e.g. "version 1.2 (42)".
      builder.setMessage("version " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
      builder.create().show();
      return true;
    } else if (id == ResourceIds.IdRes.deviceinfo_menu_sendreport) {
      sendReport();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void sendReport() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Inflated with a null parent because the view goes into the dialog. The report text view and
    // progress bar are looked up here so the callback below can update them after the fetch.
    View view = getLayoutInflater().inflate(ResourceIds.LayoutRes.dialog_deviceinfo_report, null, false);
    builder.setTitle(ResourceIds.StringRes.deviceinfo_menu_sendreport);
    builder.setView(view);
    TextView reportIdView = (TextView) view.findViewById(ResourceIds.IdRes.report_id);
    reportIdView.setText(getString(ResourceIds.StringRes.deviceinfo_msg_sendreport));
    View progressBarView = view.findViewById(ResourceIds.IdRes.progressbar);
    builder.setNegativeButton(android.R.string.cancel, new DialogCancelListener(this));
    builder.show();

    // The report token comes from the injector and is handed to DeviceInfoFetchTask, which is
    // submitted to the background executor.
    String reportToken = (String) InjectorRegistry.getInstance(BindingIds.BindingKeys.REPORT_TOKEN_ID, this);
    final ListenableFuture future =
        listeningExecutor.get().submit(new DeviceInfoFetchTask(this, reportToken));
    // The future is tracked under the key send_devicereport, tied to this activity's lifecycle and
    // removed once complete. FetchResultCallback gets the dialog's progress bar and text view so
    // it can show the outcome.
    callbackManager.get().createBuilder(future)
        .forKey("send_devicereport")
        .bindLifecycle(this)
        .removingOnComplete()
        .useExecutorService()
        .subscribe(new FetchResultCallback(this, progressBarView, reportIdView));
  }

  private void refresh() {
    // Clears old rows, shows the spinner and hides the refresh item before starting
    // DeviceInfoLoadRunnable on the background executor. The item stays hidden until some caller
    // passes true to setRefreshVisible.
    adapter.clearEntries();
    progressBar.setVisibility(View.VISIBLE);
    setRefreshVisible(false);
    listeningExecutor.get().execute(new DeviceInfoLoadRunnable(this));
  }

  final void runChecks() {
    // Reset before any check so only failures from this run count. The order is gatekeeper sync,
    // then partner checks, then posting the result, where success means no failure was flagged.
    hasFailures = false;

    fetchGatekeepers();
    checkPartner();

    postFinish(!hasFailures);
  }

  private void fetchGatekeepers() {
    try {
      // A failed sync is logged but not flagged as a failure. If syncFromServer throws, the
      // experiment sync is skipped.
      gatekeepers.get().syncFromServer();
      qeExposures.get().sync();
    } catch (IOException | JSONException e) {
      DebugLogger.error("FB-DEVICE-INFO", "Failed to fetch GKs and QEs", e);
    }
  }

  private void checkPartner() {
    // Load config
    factorySettings.get().clearCache();
    configuration.get().pollSimState();
    FactorySettings factorySettings = this.factorySettings.get().getSettings();
    Map<String, SettingInfo> configMap = factorySettings.getSettings();

    // When otaChecker reports access, a single warning is shown and every later check in this
    // method is skipped. The warning still flags a failure, so the run ends as failed.
    if (otaChecker.get().hasAccess()) {
      addSeparator("OTA");
      addWarning(
          "OTA Compatibility Issue.",
          "This device have used wrong builds of AppManager and Installer for Android OTA build. \n\n"
              + "User won't be able to install or update Facebook and Messenger apps.\n\n"
              + "Contact Facebook for more details.");
      return;
    }

    // Fetched once here and reused by the services check and by the server comparison below; null
    // means the request threw.
    FirstPartyInfo firstPartyInfo = fetchServerPartnerInfo();
    // The partner ID chooses which app checks run. A match on one particular PartnerId constant
    // checks three installed apps, and any other value, or no value, runs the preload checks.
    final boolean isVerizonPartner = isVerizonPartner(factorySettings);
    if (isVerizonPartner) {
      addSeparator("Applications");
      checkFacebookApp();
      checkFacebookAppManager();
      checkVerizonInstaller();
    } else {
      addSeparator("Preloaded Apps");
      checkAppManagerPreload();
      checkInstallerPreload();
      checkFacebookServices(firstPartyInfo);
    }

    addSeparator("Partner ID");

    // Local config checks
    SettingInfo info = configMap.get("partner_id");
    // With no partner_id setting, an existing config file must first pass the others-read check;
    // if it fails, its own warning stands and the not-found warning is skipped. A missing file
    // passes that check and leads to the not-found warning.
    if (info == null) {
      File configFile = this.factorySettings.get().getConfigFile();
      if (!checkConfigFilePermissions(configFile)) {
        return;
      }

      addWarning(
          "Local Partner ID",
          String.format(
              "Partner ID not found.\nConfig file and system property is missing.\n"
                  + "Expected:\n  Config file at: %s\n  Or system property: %s",
              configFile.getAbsolutePath(), "ro.facebook.partnerid"));
      return;
    }

    // Each known source type adds a status row describing where the value came from. Only the
    // config file type gets the extra file check, which ends the partner section early if it
    // fails.
    if (info.type == SettingInfo.SettingType.SystemProperty) {
      addStatus(
          "System property presence",
          String.format(
              "This device uses system property for Partner ID.\nSystem property: '%s'", info.source));
    } else if (info.type == SettingInfo.SettingType.ConfigFile) {
      // info.source is treated as a file path. On failure, checkConfigFile has already added its
      // warning, and returning here also skips the local ID row and the server comparison.
      File file = new File(info.source);
      addStatus("Config file presence", "This device uses config file for Partner ID.\n" + "Config file: " + file);
      if (!checkConfigFile(file)) {
        return;
      }
    } else if (info.type == SettingInfo.SettingType.ContentProvider) {
      addStatus("Content provider presence", "This device uses content provider for Partner ID\n" + "Uri: " + info.source);
    } else if (info.type == SettingInfo.SettingType.Custom) {
      addStatus("Custom attribution source.", "Source: " + info.source);
    } else {
      addWarning(
          "Unknown source type",
          "This device uses unknown source type for Partner ID\n" + "Type: " + info.type + "\nSource: " + info.source);
    }

    addStatus("Local Partner ID", info.value);

    // Fetch partner info from server

    Entry fetchResultStatusEntry = addPendingStatus("Fetch Server Partner ID", "Contacting server...");

    if (firstPartyInfo == null) {
      fetchResultStatusEntry.setSummary("Failed to contact server. See logcat for more details.");
      fetchResultStatusEntry.setSuccess(false);
      fetchResultStatusEntry.setLoading(false);
      notifyAdapter();
      flagFailure();
      return;
    }

    fetchResultStatusEntry.setSummary("Partner info received.");
    fetchResultStatusEntry.setSuccess(true);
    fetchResultStatusEntry.setLoading(false);
    notifyAdapter();

    // Both IDs are lowercased with Locale.US and compared with endsWith, so the local value only
    // needs to end with the server value, which is held in downloadUrl. For example, local
    // "ABC-123" and server "123" become "abc-123" and "123", which match; server "124" would not.
    String localId = info.value.toLowerCase(Locale.US);
    String serverId = firstPartyInfo.downloadUrl.toLowerCase(Locale.US);
    String serverInfoString = "Server returned:" +
        "\nName: " +
        firstPartyInfo.name +
        "\nUuid: " +
        firstPartyInfo.downloadUrl;

    // A mismatch adds a warning, which flags the run as failed.
    if (!localId.endsWith(serverId)) {
      addWarning("Verify Server Partner ID", "Local and server info do not match!\n\n" + serverInfoString);
      return;
    }

    addStatus("Verify Server Partner ID", "Local and server ID matches!\n\n" + serverInfoString);
  }

  private FirstPartyInfo fetchServerPartnerInfo() {
    try {
      // Any exception from the request is logged and turned into null, which callers treat as a
      // failed fetch.
      return protocolClient.get().getFirstPartyInfo(new StringHolder());
    } catch (Exception e) {
      DebugLogger.error("FB-DEVICE-INFO", "Request failed.", e);
      return null;
    }
  }

  private boolean isVerizonPartner(FactorySettings factorySettings) {
    // Returns false when the raw partner ID is absent or PartnerId.fromRawId cannot parse it.
    // Otherwise it compares the parsed value with the single enum constant.
    final Optional<String> verizonId = factorySettings.getPartnerId();
    if (!verizonId.isPresent()) {
      return false;
    }
    Optional<PartnerId> partnerId = PartnerId.fromRawId(verizonId.get());
    if (!partnerId.isPresent()) {
      return false;
    }
    return PartnerId.VERIZON == partnerId.get();
  }

  /**
   * Called only when no partner_id setting exists. A missing file returns true so the caller can
   * report it as not found. An existing file must be readable by this process and carry the
   * others-read bit: mode 0640 fails and 0644 passes.
   */
  private boolean checkConfigFilePermissions(File file) {
    if (file.exists()) {
      int fileMode = 0;
      try {
        fileMode = readFileMode(file);
      } catch (Throwable t) {
        return false;
      }

      if (!file.canRead() || (fileMode & otherReadBit) == 0) {
        addWarning(
            "Config file permissions",
            "Permissions are incorrect.\nConfiguration file must be world readable!\n" + "(chmod 644 " + file + ")");
        return false;
      }
    }

    return true;
  }

  /**
   * Checks in order that the file exists, that its mode can be read, that it is not writable by
   * this process or by others, and that it is readable by this process and by others. Each failing
   * step adds one warning and returns false; only full success adds the OK row.
   */
  private boolean checkConfigFile(File file) {
    if (!file.exists()) {
      addWarning("Config file is missing.", "Config file was not found at: " + file);
      return false;
    }

    final int fileMode;
    try {
      fileMode = readFileMode(file);
    } catch (Throwable e) {
      DebugLogger.error("FB-DEVICE-INFO", "Failed to retrieve permissions.", e);
      addWarning("Config file permissions", "Failed to retrieve permissions: " + e.toString());
      return false;
    }

    // Mode 0666 fails here because its others-write bit is set. A file this process can write also
    // fails, even with mode 0644.
    if (file.canWrite() || ((otherWriteBit & fileMode) != 0)) {
      addWarning(
          "Config file permissions",
          "Permissions are incorrect.\nConfiguration file cannot be world writable!\n" + "(chmod 644 " + file + ")");
      return false;
    }

    if (!file.canRead() || ((otherReadBit & fileMode) == 0)) {
      addWarning(
          "Config file permissions",
          "Permissions are incorrect.\nConfiguration file must be world readable!\n" + "(chmod 644 " + file + ")");
      return false;
    }

    addStatus("Config file permissions", "Permissions are OK.\nFile is world readable but is not world writable.");
    return true;
  }

  private boolean checkFacebookAppManager() {
    // Signatures are requested so the package's single expected signature can be compared with
    // SignatureSets.APP_MANAGER_SIGNATURE.
    PackageInfo appManagerPackageInfo = getPackageInfoOrNull(SdkConstants.APP_MANAGER_PACKAGE, PackageManager.GET_SIGNATURES);
    if (appManagerPackageInfo == null) {
      addWarning("Facebook App Manager status", "Facebook App Manager is not found.");
      return false;
    }

    // A wrong count or a wrong signature adds a warning, which flags a failure. The method still
    // continues and reports the package as present.
    if (appManagerPackageInfo.signatures.length != 1) {
      addWarning("Facebook App Manager status", "Found improper number of signatures for Facebook App Manager.");
    }

    if (!SignatureSets.APP_MANAGER_SIGNATURE.equals(appManagerPackageInfo.signatures[0])) {
      addWarning("Facebook App Manager status", "Found incorrect signature for Facebook App Manager.");
    }

    addStatus("Facebook App Manager status", "Facebook App Manager is present.");
    return true;
  }

  private boolean checkVerizonInstaller() {
    // GET_PROVIDERS is needed so pInfo.providers is filled in for the authority scan below.
    PackageInfo pInfo = getPackageInfoOrNull("com.LogiaGroup.LogiaDeck", PackageManager.GET_PROVIDERS);
    if (pInfo == null) {
      addWarning("Verizon Installer status", "Verizon Installer is not found.");
      return false;
    }
    boolean isProviderMissing = true;
    final ProviderInfo[] providers = pInfo.providers;
    // A package without providers reports null here
    if (providers != null) {
      // Passes only when a provider has the expected authority and is both exported and enabled;
      // the first such provider ends the scan.
      for (ProviderInfo provider : providers) {
        if (provider.authority.equals("com.digitalturbine.ignite.installer") &&
            provider.exported &&
            provider.isEnabled()) {
          isProviderMissing = false;
          break;
        }
      }
    }
    if (isProviderMissing) {
      addWarning("Verizon Installer status", "Could not find valid API provider for Verizon installer.");
      return false;
    }
    //check if the installer can install packages
    if (packageManager.get().checkPermission(
        android.Manifest.permission.INSTALL_PACKAGES, pInfo.packageName) !=
        PackageManager.PERMISSION_GRANTED) {
      addWarning("Verizon Installer status", "Verizon Installer does not have installer permission granted.");
      return false;
    }
    addStatus("Verizon Installer status", "Verizon Installer is present.");
    return true;
  }

  private boolean checkFacebookApp() {
    // onInstallCancelled returns true exactly when the package constant from DebugFlags resolves
    // through getPackageInfoOrNull, i.e. when it is installed.
    if (!onInstallCancelled(DebugFlags.FACEBOOK_PACKAGE)) {
      addWarning("Facebook app status", "Facebook app is not found.");
      return false;
    }
    addStatus("Facebook app status", "Facebook app is present.");
    return true;
  }

  private boolean checkAppManagerPreload() {
    // Parent row that starts pending and is resolved after its indented sub-checks. Preload status
    // runs first and ends the method if it fails.
    Entry result = addPendingStatus("Facebook App Manager status", "Verifying...");

    if (!checkAppManagerPreloadStatus()) {
      markFailed(result, "Preloaded incorrectly.");
      return false;
    }

    // Kept as separate calls rather than one && expression, so a failed standby check does not
    // skip the private API row.
    boolean appStandbyResult = checkAppStandby();
    boolean privateApiResult = checkAppManagerPrivateApi();

    if (appStandbyResult && privateApiResult) {
      markPassed(result, "Preloaded correctly.");
      return true;
    }

    markFailed(result, "Preloaded incorrectly.");
    return false;
  }

  private boolean checkAppManagerPreloadStatus() {
    Entry preloadResult = addPendingStatus("Preload status", "Verifying...");
    // Indent 1 nests the row under its parent; bindStatusView turns it into 32dp of left padding.
    preloadResult.setIndent(1);
    PackageInfo pInfo = getPackageInfoOrNull(SdkConstants.APP_MANAGER_PACKAGE, 0);
    if (pInfo == null) {
      markFailed(preloadResult, "Facebook App Manager is not found.");
      return false;
    }
    // Being installed is not enough; PackageEnumerator must also report the package as
    // preinstalled.
    if (!packageEnumerator.get().isPreinstalled(pInfo)) {
      markFailed(preloadResult, "Facebook App Manager is present but is not preloaded.");
      return false;
    }

    // Check if we can load .so library
    try {
      // ensureLoaded is called inside a catch of Throwable, so a link error fails the preload row
      // instead of crashing the run.
      nativeLibrary.get().ensureLoaded();
    } catch (Throwable t) {
      // UnsatisfiedLinkError and such are Errors, not Exceptions
      DebugLogger.debug("FB-DEVICE-INFO", t, "Failed to load .so library.");
      markFailed(preloadResult, "Facebook App Manager failed to load .so library.");
      return false;
    }

    markPassed(preloadResult, "Apk is preloaded.");
    return true;
  }

  private boolean checkAppStandby() {
    // Below API 28 this check counts as passed and adds no row.
    if (android.os.Build.VERSION.SDK_INT < 28) {
      // AppStandby API doesn't exist.
      return true;
    }

    Entry appStandbyResult = addPendingStatus("AppStandby whitelist", "Verifying...");
    appStandbyResult.setIndent(1);

    // getAppStandbyBucket is looked up by reflection.
    try {
      final UsageStatsManager usageStatsManager = (UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
      // Looks up getAppStandbyBucket by name on the runtime class and invokes it. The check passes
      // only when the returned bucket equals 5, the value held in bucketExempted. Any reflection
      // failure, including a missing method, fails the row with the exception text.
      final Method method = usageStatsManager.getClass().getMethod("getAppStandbyBucket");
      final int standbyBucket = (int)method.invoke(usageStatsManager);
      final int bucketExempted = 5;
      if (standbyBucket != bucketExempted) {
        markFailed(appStandbyResult, "Facebook App Manager is not whitelisted from AppStandby.");
        return false;
      }
    } catch (Throwable t) {
      markFailed(appStandbyResult, "Failed to check AppStandby whitelist: " + t);
      DebugLogger.error("FB-DEVICE-INFO", "Failed to check AppStandby whitelist", t);
      return false;
    }

    markPassed(appStandbyResult, "Facebook App Manager is correctly whitelisted from AppStandby.");
    return true;
  }

  private boolean checkAppManagerPrivateApi() {
    if (android.os.Build.VERSION.SDK_INT < 28) {
      // Private API checks are P+ only.
      return true;
    }

    Entry privateApiResult = addPendingStatus("Private API whitelist", "Verifying...");
    privateApiResult.setIndent(1);

    // A package that cannot be found counts as not whitelisted; see isPrivateApiWhitelisted.
    final boolean isInPolicies = isPrivateApiWhitelisted(SdkConstants.APP_MANAGER_PACKAGE);
    if (!isInPolicies) {
      markFailed(privateApiResult, "Facebook App Manager is not whitelisted for Private API.");
      return false;
    }

    markPassed(privateApiResult, "Facebook App Manager is correctly whitelisted for Private API.");
    return true;
  }

  private boolean checkInstallerPreload() {
    Entry entry = addPendingStatus("Facebook App Installer status", "Verifying...");

    // Fetched with signatures once and shared by the preload and permission sub-checks. A null
    // result fails the preload sub-check, which returns before the permission check reads it.
    PackageInfo installerPackageInfo = getPackageInfoOrNull(SdkConstants.INSTALLER_PACKAGE, PackageManager.GET_SIGNATURES);

    if (!checkInstallerPreloadStatus(installerPackageInfo)) {
      markFailed(entry, "Preloaded incorrectly.");
      return false;
    }

    // Both sub-checks are always called, so each adds its own row before the results are combined.
    boolean permResult = checkInstallerPermissions(installerPackageInfo);
    boolean privateApiResult = checkInstallerPrivateApi();

    if (permResult && privateApiResult) {
      markPassed(entry, "Preloaded correctly.");
      return true;
    }

    markFailed(entry, "Preloaded incorrectly.");
    return false;
  }

  private boolean checkInstallerPreloadStatus(PackageInfo pInfo) {
    Entry preloadResult = addPendingStatus("Preload status", "Verifying...");
    preloadResult.setIndent(1);
    if (pInfo == null) {
      markFailed(preloadResult, "Facebook App Installer is not found.");
      return false;
    }
    if (!packageEnumerator.get().isPreinstalled(pInfo)) {
      markFailed(preloadResult, "Facebook App Installer is present but is not preloaded.");
      return false;
    }
    // Being preinstalled is not enough here; PackageEnumerator must also report the installer as
    // privileged.
    if (!packageEnumerator.get().isPrivileged(pInfo)) {
      markFailed(preloadResult,
          "Facebook App Installer is not preloaded correctly.\n" + "It must be preloaded under /system/priv-app folder.");
      return false;
    }

    markPassed(preloadResult, "Apk is preloaded.");
    return true;
  }

  /**
   * Returns null instead of throwing when the package is not installed; callers treat null as not
   * found.
   */
  private PackageInfo getPackageInfoOrNull(String packageName, int flags) {
    PackageInfo pInfo;
    try {
      pInfo = packageManager.get().getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    return pInfo;
  }

  private boolean onInstallCancelled(String packageName) {
    // True when the package is installed, false when the lookup finds no such package.
    return getPackageInfoOrNull(packageName, 0) != null;
  }

  private boolean checkInstallerPermissions(PackageInfo pi) {
    Entry permResult = addPendingStatus("Privileged permissions", "Verifying...");
    permResult.setIndent(1);
    // Exactly one signature is required because that signature decides which install permission is
    // demanded below.
    if (pi.signatures == null || pi.signatures.length != 1) {
      markFailed(permResult, "Facebook App Installer's has null or improper number of signatures");
      return false;
    }

    String[] permissions = getRequiredPermissions(pi.signatures[0]);
    Set<String> denied = getDeniedPermissions(SdkConstants.INSTALLER_PACKAGE, permissions);
    if (!denied.isEmpty()) {
      markFailed(permResult, "Facebook App Installer's permissions were denied: \n" + denied.toString());
      return false;
    }

    markPassed(permResult, "Privileged permissions were granted.");
    return true;
  }

  private String[] getRequiredPermissions(Signature signature) {
    // An installer signed with SignatureSets.INSTALLER_SIGNATURE must hold
    // INSTALL_PACKAGE_UPDATES, and any other signature must hold INSTALL_PACKAGES. The other three
    // permissions are required in both cases, so the array always has four entries.
    String updatePerm = SignatureSets.INSTALLER_SIGNATURE.equals(signature) ?
        "android.permission.INSTALL_PACKAGE_UPDATES" :
        "android.permission.INSTALL_PACKAGES";

    return new String[]{updatePerm, "android.permission.DELETE_PACKAGES", "android.permission.CHANGE_COMPONENT_ENABLED_STATE", "android.permission.REAL_GET_TASKS"};
  }

  private boolean checkInstallerPrivateApi() {
    if (android.os.Build.VERSION.SDK_INT < 28) {
      // Private API checks are P+ only.
      return true;
    }

    Entry privateApiResult = addPendingStatus("Private API whitelist", "Verifying...");
    privateApiResult.setIndent(1);

    final boolean isInPolicies = isPrivateApiWhitelisted(SdkConstants.INSTALLER_PACKAGE);
    if (!isInPolicies) {
      markFailed(privateApiResult, "Facebook App Installer is not whitelisted for Private API.");
      return false;
    }

    markPassed(privateApiResult, "Facebook App Installer is correctly whitelisted for Private API.");
    return true;
  }

  private boolean checkFacebookServices(FirstPartyInfo firstPartyInfo) {
    // When the kill switch gatekeeper is on, the services check counts as passed and adds no row.
    // A null server result returns false, also without a row.
    if (gatekeepers.get().isEnabled("appmanager_device_info_fbns_kill_switch")) {
      return true;
    }

    if (firstPartyInfo == null) {
      return false;
    }

    // Nothing to check when the Services app is neither installed nor expected
    if (!onInstallCancelled(SdkConstants.SERVICES_PACKAGE) && !firstPartyInfo.enabled) {
      return true;
    }

    // From here on, rows are shown. A failed preload sub-check decides the result alone. Otherwise
    // permissions, battery whitelist and private API are all called, so each adds its row.
    Entry result = addPendingStatus("Facebook Services status", "Verifying...");

    if (!checkFacebookServicesPreload(firstPartyInfo.enabled)) {
      markFailed(result, "Preloaded incorrectly.");
      return false;
    }

    boolean permResult = checkServicesPermissions();
    boolean whitelistResult = checkBatteryWhitelist();
    boolean privateApiResult = checkServicesPrivateApi();

    if (permResult && whitelistResult && privateApiResult) {
      markPassed(result, "Preloaded correctly.");
      return true;
    }

    markFailed(result, "Preloaded incorrectly.");
    return false;
  }

  /**
   * enabled is the server's firstPartyInfo.enabled flag. Not installed and enabled fails; not
   * installed and not enabled passes; installed below API 23 fails. Installed and not enabled
   * fails whether or not it is preinstalled. Installed, enabled and not preinstalled fails;
   * installed, enabled, preinstalled and privileged passes.
   */
  private boolean checkFacebookServicesPreload(boolean enabled) {
    Entry preloadStatus = addPendingStatus("Preload status", "Verifying...");
    preloadStatus.setIndent(1);
    PackageInfo pInfo = getPackageInfoOrNull(SdkConstants.SERVICES_PACKAGE, 0);
    if (pInfo == null) {
      if (enabled) {
        markFailed(preloadStatus, "Facebook Services is not found.");
        return false;
      } else {
        markPassed(preloadStatus, "Facebook Services is not preloaded, compliant with contract");
        return true;
      }
    }
    if (android.os.Build.VERSION.SDK_INT < 23) {
      markFailed(preloadStatus, "Facebook Services is only supported on Android M+.");
      return false;
    }
    if (!packageEnumerator.get().isPreinstalled(pInfo)) {
      if (enabled) {
        markFailed(preloadStatus, "Facebook Services is present but is not preloaded.");
        return false;
      }
    }

    if (!enabled) {
      markFailed(preloadStatus, "Facebook Services should not be preloaded per contract");
      return false;
    }

    if (!packageEnumerator.get().isPrivileged(pInfo)) {
      markFailed(preloadStatus,
          "Facebook Services is not preloaded correctly.\n" + "It must be preloaded under /system/priv-app folder.");
      return false;
    }

    markPassed(preloadStatus, "Apk is preloaded.");
    return true;
  }

  private boolean checkServicesPermissions() {
    Entry permResult = addPendingStatus("Privileged permissions", "Verifying...");
    permResult.setIndent(1);
    Set<String>
        denied =
        getDeniedPermissions(SdkConstants.SERVICES_PACKAGE, "android.permission.CHANGE_DEVICE_IDLE_TEMP_WHITELIST");
    if (!denied.isEmpty()) {
      markFailed(permResult, "Facebook Services permissions were denied: \n" + denied.toString());
      return false;
    }

    markPassed(permResult, "Privileged permissions were granted.");
    return true;
  }

  private boolean checkBatteryWhitelist() {
    // isIgnoringBatteryOptimizations exists from API 23, so earlier versions pass without a row.
    if (android.os.Build.VERSION.SDK_INT < 23) {
      // Not supported on Lollipop or earlier.
      return true;
    }

    Entry whitelistResult = addPendingStatus("Battery Optimizations Whitelist", "Verifying...");
    whitelistResult.setIndent(1);
    if (!powerManager.get().isIgnoringBatteryOptimizations(SdkConstants.SERVICES_PACKAGE)) {
      markFailed(whitelistResult, "Facebook Services is not whitelisted from battery optimizations.");
      return false;
    }

    markPassed(whitelistResult, "Facebook Services are correctly whitelisted from battery optimizations.");
    return true;
  }

  private boolean checkServicesPrivateApi() {
    if (android.os.Build.VERSION.SDK_INT < 28) {
      // Private API checks are P+ only.
      return true;
    }

    Entry privateApiResult = addPendingStatus("Private API whitelist", "Verifying...");
    privateApiResult.setIndent(1);

    final boolean isInPolicies = isPrivateApiWhitelisted(SdkConstants.SERVICES_PACKAGE);
    if (!isInPolicies) {
      markFailed(privateApiResult, "Facebook Services are not whitelisted for Private API.");
      return false;
    }

    markPassed(privateApiResult, "Facebook Services are correctly whitelisted for Private API.");
    return true;
  }

  /**
   * A package that is not installed returns false, so it shows as not whitelisted.
   */
  private boolean isPrivateApiWhitelisted(String packageName) {
    final ApplicationInfo appInfo;
    try {
      appInfo = packageManager.get().getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }

    // Yes. Double negative.
    return appChecker.get().isPolicyDisabled(appInfo);
  }

  /**
   * Checks each permission against the package and collects those not granted; no permissions
   * gives an empty set, and duplicates collapse. It is a HashSet, so the order in failure messages
   * is not fixed.
   */
  private Set<String> getDeniedPermissions(String packageName, String... permissions) {
    final Set<String> result = new HashSet<>();
    for (String permission : permissions) {
      if (packageManager.get().checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
        result.add(permission);
      }
    }

    return result;
  }

  /**
   * Row builders differ in their loading and success flags. Separators and plain statuses are
   * finished successes. Pending statuses start loading, with success true, until markPassed or
   * markFailed resolves them. Warnings are finished failures that also flag a failure.
   */
  private void addSeparator(String text) {
    postEntry(new Entry(DeviceInfoActivity.EntryType.Separator, text, null, false, true));
  }

  private void addStatus(String title, String text) {
    postEntry(new Entry(DeviceInfoActivity.EntryType.Status, title, text, false, true));
  }

  /**
   * Returns the same Entry that was posted so the caller can change it later; the change shows
   * once notifyAdapter's refresh runs.
   */
  private DeviceInfoActivity.Entry addPendingStatus(String title, String text) {
    DeviceInfoActivity.Entry e = new DeviceInfoActivity.Entry(DeviceInfoActivity.EntryType.Status, title, text, true, true);
    postEntry(e);
    return e;
  }

  private void markPassed(DeviceInfoActivity.Entry result, String text) {
    result.setSummary(text);
    result.setSuccess(true);
    result.setLoading(false);
    notifyAdapter();
  }

  /**
   * Unlike markPassed, this also sets hasFailures, so any failed sub-check or parent row turns the
   * final result into a failure.
   */
  private void markFailed(DeviceInfoActivity.Entry result, String text) {
    result.setSummary(text);
    result.setSuccess(false);
    result.setLoading(false);
    flagFailure();
    notifyAdapter();
  }

  private void addWarning(String title, String text) {
    postEntry(new Entry(DeviceInfoActivity.EntryType.Status, title, text, false, false));
    flagFailure();
  }

  private void flagFailure() {
    hasFailures = true;
  }

  /**
   * Submits ResultPostRunnable with the overall outcome to the UI executor.
   */
  void postFinish(boolean success) {
    executorService.get().submit(new ResultPostRunnable(this, success));
  }

  /**
   * Entries are changed on the calling thread; this only posts AdapterRefreshRunnable so the list
   * redraws from the UI executor.
   */
  private void notifyAdapter() {
    executorService.get().execute(new AdapterRefreshRunnable(this));
  }

  /**
   * Entries are not added to the adapter here; AddEntryRunnable receives each entry on the UI
   * executor.
   */
  private void postEntry(final Entry entry) {
    executorService.get().execute(new AddEntryRunnable(this, entry));
  }

  /**
   * Does nothing before the menu exists or when the refresh item is absent.
   */
  void setRefreshVisible(boolean visible) {
    if (menu != null) {
      MenuItem item = menu.findItem(ResourceIds.IdRes.deviceinfo_menu_refresh);
      if (item != null) {
        item.setVisible(visible);
      }
    }
  }

  private void bindStatusView(Entry entry, View view) {
    final LinearLayout root = (LinearLayout) view.findViewById(ResourceIds.IdRes.root);
    final TextView title = (TextView) view.findViewById(ResourceIds.IdRes.title);
    final TextView summary = (TextView) view.findViewById(ResourceIds.IdRes.summary);
    final ImageView marker = (ImageView) view.findViewById(ResourceIds.IdRes.marker);
    final ProgressBar progress = (ProgressBar) view.findViewById(ResourceIds.IdRes.progress);

    // Left padding grows by 16dp per indent level: indent 0 gives 16dp and indent 1 gives 32dp.
    // The value is converted to pixels with the display density, e.g. 64px at density 2.0.
    final int myPadding = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        16 * (1 + entry.getIndent()),
        getResources().getDisplayMetrics());

    root.setPadding(myPadding, root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());

    title.setText(entry.getTitle());
    summary.setText(entry.getSummary());

    // A loading row shows the spinner and hides the marker. A finished row shows the success or
    // fail marker chosen by its success flag.
    if (entry.isLoading()) {
      marker.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
    } else {
      marker.setVisibility(View.VISIBLE);
      progress.setVisibility(View.GONE);
      if (entry.isSuccess()) {
        marker.setImageResource(ResourceIds.DrawableRes.deviceinfo_success);
      } else {
        marker.setImageResource(ResourceIds.DrawableRes.deviceinfo_fail);
      }
    }
  }

  private void bindSeparatorView(Entry entry, View view) {
    final TextView title = (TextView) view.findViewById(ResourceIds.IdRes.title);
    title.setText(entry.getTitle());
  }

  /**
   * The icon, text, text color and instructions all follow the entry's success flag. The device
   * line shows manufacturer and model joined by a dash.
   */
  private void bindResultView(Entry r, View v) {

    ImageView resultMarker = (ImageView) v.findViewById(ResourceIds.IdRes.result_marker);
    TextView resultText = (TextView) v.findViewById(ResourceIds.IdRes.result_text);
    TextView resultInstructions = (TextView) v.findViewById(ResourceIds.IdRes.result_instructions);
    TextView deviceModelInfo = (TextView) v.findViewById(ResourceIds.IdRes.device_model_info);
    int successColor = ContextCompat.getColor(this, ResourceIds.ColorRes.deviceinfo_success);
    int failColor = ContextCompat.getColor(this, ResourceIds.ColorRes.deviceinfo_error);

    boolean success = r.isSuccess();
    resultMarker.setImageResource(success ? ResourceIds.DrawableRes.deviceinfo_success : ResourceIds.DrawableRes.deviceinfo_fail);
    resultText.setText(success ? "Success" : "Failure");
    resultText.setTextColor(success ? successColor : failColor);
    resultInstructions.setText(success ? "All checks passed" : "Some checks did not pass");
    deviceModelInfo.setText(Build.MANUFACTURER + "-" + Build.MODEL);
  }

  /**
   * Calls android.system.Os.stat by reflection and reads the public st_mode field of the result,
   * which is the full mode including file type bits; callers mask only the others read and write
   * bits. Any reflection or stat failure goes to the caller, which catches Throwable.
   */
  private int readFileMode(File file) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
      NoSuchMethodException, InvocationTargetException {

    Class<?> osClass = Class.forName("android.system.Os");
    Method stat = osClass.getDeclaredMethod("stat", String.class);
    Object statStruct = stat.invoke(null, file.getAbsolutePath());
    Class<?> statStructClass = statStruct.getClass();
    Field field = statStructClass.getField("st_mode");
    return (Integer) field.get(statStruct);
  }

  /**
   * Backs the ListView with an ordered list of entries; each add, prepend or clear notifies the
   * list to redraw. Adapter data changes belong on the UI thread, and the activity's helpers pass
   * entries to runnables on the UI executor rather than calling these methods directly.
   */
  class EntryAdapter extends BaseAdapter {

    public ArrayList<DeviceInfoActivity.Entry> entries = new ArrayList<>();

    private EntryAdapter() {}

    @Override
    public Object getItem(int i) {
      return getEntry(i);
    }

    public void clearEntries() {
      entries.clear();
      notifyDataSetChanged();
    }

    public void addEntry(DeviceInfoActivity.Entry entry) {
      entries.add(entry);
      notifyDataSetChanged();
    }

    public void prependEntry(DeviceInfoActivity.Entry entry) {
      entries.add(0, entry);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return entries.size();
    }

    public DeviceInfoActivity.Entry getEntry(int position) {
      return entries.get(position);
    }

    @Override
    public int getItemViewType(int position) {
      // View types are the EntryType ordinals and the type count is the number of enum values, so
      // ListView only hands back a convertView inflated for the same type. A new EntryType needs
      // layout and bind cases in getView, or it throws.
      return getEntry(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
      return EntryType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      DeviceInfoActivity.Entry entry = getEntry(position);
      DeviceInfoActivity.EntryType entryType = entry.getType();
      View v = convertView;

      // Inflates only when no view is recycled. A recycled view is rebound in full below, so bind
      // helpers must set every field that differs between rows.
      if (v == null) {
        LayoutInflater inflater = LayoutInflater.from(DeviceInfoActivity.this);
        switch (entryType) {
          case Status:
            v = inflater.inflate(ResourceIds.LayoutRes.item_deviceinfo_status, parent, false);
            break;
          case Separator:
            v = inflater.inflate(ResourceIds.LayoutRes.item_deviceinfo_separator, parent, false);
            break;
          case Result:
            v = inflater.inflate(ResourceIds.LayoutRes.item_deviceinfo_result, parent, false);
            break;
          default:
            throw new IllegalArgumentException(entryType.toString());
        }
      }

      switch (entryType) {
        case Status:
          bindStatusView(entry, v);
          break;
        case Separator:
          bindSeparatorView(entry, v);
          break;
        case Result:
          bindResultView(entry, v);
          break;
        default:
          throw new IllegalArgumentException(entryType.toString());
      }

      return v;
    }

    @Override
    public long getItemId(int i) {
      // The position doubles as the id, so ids do not stay with an entry across a clear or a
      // prepend.
      return i;
    }
  }

  /**
   * One list row. Type, title and starting flags are set at construction. Summary, loading,
   * success and indent may change afterwards, and indent defaults to 0.
   */
  static class Entry {

    private DeviceInfoActivity.EntryType type;
    private String title;
    private String summary;
    private boolean loading;
    private boolean success;
    private int indent;

    public Entry(DeviceInfoActivity.EntryType type, String title, String summary, boolean loading, boolean success) {
      this.type = type;
      this.title = title;
      this.summary = summary;
      this.loading = loading;
      this.success = success;
    }

    public DeviceInfoActivity.EntryType getType() {
      return type;
    }

    public String getTitle() {
      return title;
    }

    public String getSummary() {
      return summary;
    }

    public void setSummary(String summary) {
      this.summary = summary;
    }

    public boolean isLoading() {
      return loading;
    }

    public void setLoading(boolean loading) {
      this.loading = loading;
    }

    public boolean isSuccess() {
      return success;
    }

    public void setSuccess(boolean success) {
      this.success = success;
    }

    public void setIndent(int indent) {
      this.indent = indent;
    }

    public int getIndent() {
      return indent;
    }
  }

  /**
   * Declaration order sets the ordinals, 0 to 2, that the adapter uses as view types.
   */
  enum EntryType {
    Separator,
    Status,
    Result
  }
}
