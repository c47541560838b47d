/*
 * Shows an about screen with version details for the app manager, the first installer and the
 * services package, plus an options menu to check for updates, open the terms page, open managed
 * apps and disable the preloaded packages. onCreate binds the views and fills them from
 * SdkStatusCollector and PackageManager, hiding any version group whose source is missing. Menu
 * items are pruned by feature flags and by a preload SDK eligibility check, and one item may be
 * removed later from a background thread. Disabling runs as a chain: a confirmation dialog, then
 * DisableAppsListener, then disableAppsAndFinish, then RequestInstallerUpdateRunnable on the
 * executor, which calls requestInstallerUpdate.
 */
package com.facebook.oxygen.appmanager.ui.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;
import com.facebook.oxygen.appmanager.ui.appupdates.ManagedFirstPartyAppsActivity;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.AppManagerInfo;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;
import com.facebook.oxygen.sdk.status.SdkStatusCollector;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class AboutActivity extends AuditedFragment {

  /**
   * Each dependency is held as a Provider and obtained through get() at the point of use.
   */
  private final Provider<FeatureFlags> gatekeepers =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this);
  private final Provider<InstallerClient> installerController =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALLER_CLIENT, this);

  private final Provider<ExecutorService> executorService =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.EXECUTOR_SERVICE, this);

  private final Provider<SdkStatusCollector> statusProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SDK_STATUS_COLLECTOR_ID, this);
  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);

  private final Provider<SchedulerManager> scheduler =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER_ID, this);

  /**
   * Package-private rather than private because MenuUpdateRunnable reads it from an executor
   * thread.
   */
  final Provider<FirstPartyAppStore> firstPartyApps =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE_ID, this);

  /**
   * Bound once in onCreate; every later method assumes these views are non-null, so
   * setupTrademarks and updateVersionInfo must run after the lookups.
   */
  private TextView appmanagerVersionName;
  private TextView appmanagerVersionCode;
  private TextView installerVersionName;
  private TextView installerVersionCode;
  private TextView servicesVersionName;
  private TextView servicesVersionCode;

  private TextView trademarksView;

  /**
   * Container views set to GONE when the matching version source is unavailable, so the whole row
   * disappears instead of showing empty text.
   */
  private View appmanagerVersionGroup;
  private View installerVersionGroup;
  private View servicesVersionGroup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content view must be set before the findViewById calls, otherwise they return null.
    setContentView(ResourceIds.LayoutRes.activity_about);

    trademarksView = findViewById(ResourceIds.IdRes.about_facebook_trademarks);
    appmanagerVersionGroup = findViewById(ResourceIds.IdRes.appmanager_version_group);
    installerVersionGroup = findViewById(ResourceIds.IdRes.installer_version_group);
    servicesVersionGroup = findViewById(ResourceIds.IdRes.services_version_group);
    appmanagerVersionName = findViewById(ResourceIds.IdRes.appmanager_version_name);
    appmanagerVersionCode = findViewById(ResourceIds.IdRes.appmanager_version_code);
    installerVersionName = findViewById(ResourceIds.IdRes.installer_version_name);
    installerVersionCode = findViewById(ResourceIds.IdRes.installer_version_code);
    servicesVersionName = findViewById(ResourceIds.IdRes.services_version_name);
    servicesVersionCode = findViewById(ResourceIds.IdRes.services_version_code);

    // Order matters: both helpers write into the views looked up just above.
    setupTrademarks();
    updateVersionInfo();
  }

  private void setupTrademarks() {
    // The trademark text is a format string whose two arguments are themselves string resources.
    trademarksView.setText(
        getString(
            ResourceIds.StringRes.appmanager_about_trademarks,
            getString(ResourceIds.StringRes.appmanager_about_facebook),
            getString(ResourceIds.StringRes.appmanager_about_facebook_inc)));
  }

  /**
   * Each of the three rows handles its own missing case, so one absent source never hides the
   * others.
   */
  private void updateVersionInfo() {
    // App Manager version info
    final AppManagerInfo appManagerInfo = statusProvider.get().getAppManagerInfo();
    if (appManagerInfo != null) {
      appmanagerVersionName.setText(onInstallCancelled(appManagerInfo.versionName));
      appmanagerVersionCode.setText(formatAppVersionCode(appManagerInfo.versionCode));
    } else {
      appmanagerVersionGroup.setVisibility(View.GONE);
    }

    // Installer info has a single int version, so the same number feeds both rows; for example,
    // version 7 appears as "7" through the name format and as 7 through the code format.
    final InstallerInfo installerInfo = statusProvider.get().getFirstInstaller();

    // Installer version info
    if (installerInfo != null) {
      installerVersionName.setText(onInstallCancelled(String.valueOf(installerInfo.version)));
      installerVersionCode.setText(formatAppVersionCode(installerInfo.version));
    } else {
      installerVersionGroup.setVisibility(View.GONE);
    }

    // Services version info
    try {
      // Flags 0 asks only for basic package info; NameNotFoundException means the services package
      // is not installed, and its group is hidden.
      PackageInfo servicesInfo =
          packageManager.get().getPackageInfo(SdkConstants.SERVICES_PACKAGE, 0);
      servicesVersionName.setText(onInstallCancelled(servicesInfo.versionName));
      servicesVersionCode.setText(formatAppVersionCode(servicesInfo.versionCode));
    } catch (PackageManager.NameNotFoundException e) {
      servicesVersionGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Wraps a version string in the version-name format resource; all three name rows use it.
   */
  private String onInstallCancelled(String version) {
    return getString(ResourceIds.StringRes.appmanager_about_app_version_name, version);
  }

  /**
   * Formats an int version code through the version-code format resource.
   */
  private String formatAppVersionCode(int code) {
    return getString(ResourceIds.StringRes.appmanager_about_app_version_code, code);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuRes.about, menu);

    // The disable item survives only when canDisableApps finds an eligible SDK and its flag is on.
    if (!canDisableApps()) {
      menu.removeItem(ResourceIds.IdRes.action_disable_apps);
    }

    // When the installed-apps flag is on, the updates item stays for now and may be removed
    // asynchronously once the managed app list is known.
    if (!gatekeepers.get().isEnabled("appmanager_installed_apps_activity_gk")) {
      menu.removeItem(ResourceIds.IdRes.action_disable_updates);
    } else {
      hideUpdatesIfEmpty(menu);
    }

    menu.removeItem(ResourceIds.IdRes.action_third_party_notices);
    return true;
  }

  /**
   * The app store query goes to the executor so onCreateOptionsMenu returns without waiting;
   * MenuUpdateRunnable removes the item on the UI thread if the list is empty.
   */
  private void hideUpdatesIfEmpty(final Menu menu) {
    executorService.get().execute(new MenuUpdateRunnable(this, menu));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The terms, notices and disable branches return true to mark the event consumed; the
    // check-updates and managed-apps branches go on to the superclass call.
    final int itemId = item.getItemId();
    if (itemId == ResourceIds.IdRes.action_check_updates) {
      checkForUpdates();
    } else if (itemId == ResourceIds.IdRes.action_terms_of_service) {
      openTermsOfService();
      return true;
    }
    if (itemId == ResourceIds.IdRes.action_third_party_notices) {
      showThirdPartyNotices();
      return true;
    }
    if (itemId == ResourceIds.IdRes.action_disable_apps) {
      // The flag is checked again at click time, so if it is turned off after the menu was built,
      // the item does nothing.
      if (gatekeepers.get().isEnabled("appmanager_about_activity_disable_apps")) {
        showDisableAppsDialog();
      }
      return true;
    }
    if (itemId == ResourceIds.IdRes.action_disable_updates) {
      openManagedApps();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows a short toast, then calls SchedulerManager.run() from the UI thread.
   */
  private void checkForUpdates() {
    Toast.makeText(this, ResourceIds.StringRes.appmanager_about_checking_for_updates, Toast.LENGTH_SHORT)
        .show();
    scheduler.get().run();
  }

  private void openTermsOfService() {
    // Opens the terms page in whatever activity handles ACTION_VIEW for that URI.
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://m.vendor.example/terms.php"));

    // A failure to launch, such as no activity matching the intent, is reported to the error
    // logger instead of escaping the menu handler.
    try {
      startActivity(intent);
    } catch (Throwable e) {
      errorReporter.get().reportException("AboutActivity", e);
    }
  }

  private void showThirdPartyNotices() {
  }

  /** Asks the user to confirm disabling the preloaded apps. */
  private void showDisableAppsDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(ResourceIds.StringRes.appmanager_about_disable_dialog_title);
    builder.setMessage(ResourceIds.StringRes.appmanager_about_disable_dialog_message);
    // Confirming starts the disable chain through DisableAppsListener; cancelling only dismisses
    // the dialog.
    builder.setPositiveButton(
        ResourceIds.StringRes.appmanager_about_disable_button, new DisableAppsListener(this));
    builder.setNegativeButton(
        ResourceIds.StringRes.appmanager_about_cancel_button, new DismissDialogListener(this));
    builder.create().show();
  }

  /**
   * Returns true only if the disable-apps flag is on and at least one preload SDK meets all of
   * these: active, of the preload-program type, with both app manager and installer info, with
   * either of them preloaded, with an installer that grants SET_COMPONENT_STATE, and with
   * installer version 4 or higher. For example, an otherwise matching SDK with installer version 3
   * is skipped.
   */
  private boolean canDisableApps() {
    boolean hasEligibleSdk = false;
    for (PreloadSdkInfo p : statusProvider.get().listPreloadSdks()) {
      if (p.isActive
          && p.sdkType == PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM
          && p.appManagerInfo != null
          && p.installerInfo != null
          && (p.appManagerInfo.origin == PreloadSdkInfo.PackageOrigin.PRELOADED
              || p.installerInfo.origin == PreloadSdkInfo.PackageOrigin.PRELOADED)
          && p.installerInfo.privileges.contains(InstallerInfo.InstallerPrivilege.SET_COMPONENT_STATE)
          && p.installerInfo.version >= 4) {
        hasEligibleSdk = true;
        // One eligible SDK is enough, so the scan stops at the first match.
        break;
      }
    }
    // The flag is read after the loop, so the SDK list is always scanned even when the flag is
    // off.
    return hasEligibleSdk && gatekeepers.get().isEnabled("appmanager_about_activity_disable_apps");
  }

  /**
   * Package-private so DisableAppsListener can call it. The activity finishes first and the state
   * change runs on the executor; the runnable still holds this activity, and
   * requestInstallerUpdate uses only providers, not views, so it can still run after finish.
   */
  final void disableAppsAndFinish() {
    finish();
    executorService.get().execute(new RequestInstallerUpdateRunnable(this));
  }

  final void requestInstallerUpdate() {
    // Two parallel lists: the value at each index belongs to the package at the same index, so
    // entries must be added in pairs.
    ArrayList<String> pkgStates = new ArrayList<String>();
    ArrayList<Integer> pkgStateVals = new ArrayList<Integer>();

    // Disable the services package only if it is installed.
    if (this.isPackageInstalled(SdkConstants.SERVICES_PACKAGE)) {
      pkgStates.add(SdkConstants.SERVICES_PACKAGE);
      pkgStateVals.add(3);
    }

    // The app manager and installer packages are always included.
    pkgStates.add(SdkConstants.APP_MANAGER_PACKAGE);
    pkgStateVals.add(3);

    pkgStates.add(SdkConstants.INSTALLER_PACKAGE);
    pkgStateVals.add(3);
    try {
      installerController
          .get()
          .setMultiPackageState(pkgStates, pkgStateVals);
    } catch (Throwable e) {
      errorReporter.get().reportException("AboutActivity", e);
    }
  }

  /**
   * Treats any package that PackageManager can resolve as installed; NameNotFoundException means
   * it is absent.
   */
  private boolean isPackageInstalled(String pkgName) {
    try {
      packageManager.get().getPackageInfo(pkgName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Opens the managed apps screen through an explicit intent naming its class.
   */
  private void openManagedApps() {
    final Context context = this;
    final Intent intent = new Intent(context, ManagedFirstPartyAppsActivity.class);
    startActivity(intent);
  }
}
