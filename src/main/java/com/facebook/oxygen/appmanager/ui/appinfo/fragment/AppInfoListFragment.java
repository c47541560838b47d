/*
 * Loads the device's installed packages off the UI thread, sorts them into three lists and shows
 * each list in its own RecyclerView with a title and a description. onCreateView submits a
 * LoadPackagesTask to the background executor. That task calls loadPackages and then
 * loadAndBindLists, which posts a BindListsTask to the UI executor to run the three bind methods.
 * The three package lists and totalCount are shared state: they are filled on the background
 * thread and then handed to the adapters on the UI executor. Item clicks reach onPackageSelected
 * through the adapters while the fragment is resumed; they are logged with the package count and
 * passed on to the optional Listener.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.R;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.install.InstallerPackageTracker;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.ui.appinfo.adapter.AppInfoListAdapter;
import com.facebook.oxygen.appmanager.ui.appinfo.analytics.AppInfoAnalyticsLogger.AppInfoEvents;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/** Shows the installed, updated and other apps in three lists. */
public class AppInfoListFragment extends AppInfoBaseFragment
    implements AppInfoListAdapter.PackageSelectListener {
  /**
   * Adds nothing to the adapter callback, so a host that passes one to create receives each
   * selected package name.
   */
  public interface Listener extends AppInfoListAdapter.PackageSelectListener {} ;

  /**
   * Creates the fragment and sets the listener in one step; newInstance alone leaves listener
   * null, and selections are then only logged.
   */
  public static AppInfoListFragment create(Listener listener) {
    AppInfoListFragment fragment = AppInfoListFragment.newInstance();
    fragment.setListener(listener);
    return fragment;
  }

  public static AppInfoListFragment newInstance() {
    return new AppInfoListFragment();
  }

  /**
   * Each list has its own provider and adapter field, and each bind method pairs one adapter with
   * one package list and one RecyclerView.
   */
  private final Provider<AppInfoListAdapter> installedAdapter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_LIST_ADAPTER_ID, this);

  private final Provider<AppInfoListAdapter> updatedAdapter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_LIST_ADAPTER_ID, this);

  private final Provider<AppInfoListAdapter> otherAppsAdapter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_INFO_LIST_ADAPTER_ID, this);

  private final Provider<Context> appContext =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this);

  private final Provider<PackageEnumerator> packageEnumerator =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);

  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Provider<FirstPartyAppStore> firstPartyChecker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this);

  private final Provider<FeatureFlags> gatekeepers =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this);

  /**
   * UI executor; loadAndBindLists posts the view binding here after loading has finished on the
   * background executor.
   */
  final Provider<ExecutorService> executor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);

  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  /**
   * Supplies both the set of packages tracked by the installer (for the Installed list) and the
   * install date shown in that list's description.
   */
  private final Provider<InstallerPackageTracker> firstPartyPrefs =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_PREFS_ID, this);

  private Listener listener = null;
  /**
   * Sum of the three list sizes from the last load; it stays 0 until loadPackages finishes, so
   * analytics sent earlier report no packages.
   */
  private int totalCount = 0;
  private final List<PackageInfo> installedApps = new LinkedList<>();
  private final List<PackageInfo> otherApps = new LinkedList<>();
  private final List<PackageInfo> updatedApps = new LinkedList<>();

  public AppInfoListFragment() {}

  @Override
  public String getScreenName() {
    return "AppInfoListFragment";
  }

  @Override
  public Extras getAnalyticsEvent() {
    // Packages that matched none of the three lists are not part of this count.
    return new AppInfoEvents.AppInfoEventParams().setPackagesCount(totalCount).build();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.app_info_list_fragment, container, false);
    DebugLogger.debug("AppInfoListFragment", "Show apps list fragment");
    // The root view is passed to the task so the later bind step can find the list views; the view
    // returns at once, and its lists stay unbound until both tasks have run.
    listeningExecutor.get().execute(new LoadPackagesTask(this, root));
    return root;
  }

  void loadAndBindLists(View root) {
    this.executor.get().execute(new BindListsTask(this, root));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Listeners are added here and removed in onPause, so selections arrive only while the
    // fragment is resumed.
    installedAdapter.get().addListener(this);
    updatedAdapter.get().addListener(this);
    otherAppsAdapter.get().addListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    installedAdapter.get().removeListener(this);
    updatedAdapter.get().removeListener(this);
    otherAppsAdapter.get().removeListener(this);
  }

  @Override
  public void onPackageSelected(final String packageName) {
    // Builds a new params object from the current analytics map and adds the selected package name
    // to it.
    logEvent(
        AppInfoEvents.EventType.CLICK,
        AppInfoEvents.ComponentType.LIST_ITEM,
        "AppInfoListItem",
        "AppInfoListFragment",
        new AppInfoEvents.AppInfoEventParams(getAnalyticsEvent().getMap())
            .setPackageName(packageName)
            .build());
    if (listener != null) {
      listener.onPackageSelected(packageName);
    }
  }

  void loadPackages() {
    // Clearing all three lists first keeps a second load from adding each package twice.
    otherApps.clear();
    updatedApps.clear();
    installedApps.clear();
    // try-with-resources closes the suppression scope even if a package manager call throws.
    try (GuardedPackageManager.SuppressionScope unused =
             GuardedPackageManager.suppress()) {
      // Flags 0 asks for basic package information only.
      final List<PackageInfo> packageInfoList = packageManager.get().getInstalledPackages(0);
      final Set<String> trackedPackages = firstPartyPrefs.get().getTrackedPackages();

      // The checks run in order and the first match wins. For example, a first-party system app
      // from the installer that was never updated fails isUpdatedApp, so it goes to Other Apps; a
      // package that matches no check appears in no list.
      for (PackageInfo packageInfo : packageInfoList) {
        if (trackedPackages.contains(packageInfo.packageName)) {
          // Tracked by the installer. Show in Installed list.
          installedApps.add(packageInfo);
        } else if (SdkConstants.INSTALLER_PACKAGE.equals(
                packageEnumerator.get().getInstallerPackageName2(packageInfo.packageName))
            && isUpdatedApp(packageInfo)) {
          // Non-system app or updated system app from the matching installer. Show in
          // Updated list.
          updatedApps.add(packageInfo);
        } else if (firstPartyChecker.get().isFirstPartyPackage(packageInfo.packageName)) {
          // Any other first party app. Show in Other Apps list.
          otherApps.add(packageInfo);
        }
      }
    }
    // For example, 2 installed, 3 updated and 1 other gives 6.
    totalCount = installedApps.size() + updatedApps.size() + otherApps.size();
  }

  private boolean isUpdatedApp(PackageInfo packageInfo) {
    // Returns false only for a system app that has not been updated; every non-system app counts
    // as updated.
    return !packageEnumerator.get().isSystemApp(packageInfo)
        || packageEnumerator.get().isUpdatedSystemApp(packageInfo);

  }

  void bindInstalledList(View root) {
    final TextView installedListTitle =
        (TextView) findView(root, R.id.app_info_installed_list_title);
    final TextView installedListDescription =
        (TextView) findView(root, R.id.app_info_installed_list_description);
    final RecyclerView installedRecyclerView =
        (RecyclerView) findView(root, R.id.installed_recycler_view);

    // Set up list of installed apps.
    installedAdapter.get().setPackages(installedApps);
    // Each list gets its own vertical LinearLayoutManager built from the application context.
    installedRecyclerView.setLayoutManager(new LinearLayoutManager(appContext.get()));
    installedRecyclerView.setHasFixedSize(true);
    installedRecyclerView.setAdapter(installedAdapter.get());
    // With nested scrolling off, the list does not take part in nested scrolling with its parent.
    installedRecyclerView.setNestedScrollingEnabled(false);
    installedListTitle.setText(
        appContext.get().getString(R.string.appmanager_app_info_installed_list_title));

    String installerTitle = appContext.get().getString(R.string.installer_app_name);
    // getInstalledDate is read as epoch milliseconds and formatted as full month name, day and
    // four-digit year in the default locale.
    String installerFpiDate =
        new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
            .format(new Date(firstPartyPrefs.get().getInstalledDate()));

    // The item count is read after setPackages, so the empty or non-empty text follows this load's
    // list. Both strings get the installer name and its install date.
    installedListDescription.setText(
        installedAdapter.get().getItemCount() == 0
            ? appContext
                .get()
                .getString(
                    R.string.appmanager_app_info_installed_list_empty_descr,
                    installerTitle,
                    installerFpiDate)
            : appContext
                .get()
                .getString(
                    R.string.appmanager_app_info_installed_list_descr,
                    installerTitle,
                    installerFpiDate));
  }

  void bindUpdatedList(View root) {
    final TextView updatedListTitle = (TextView) findView(root, R.id.app_info_updated_list_title);
    final TextView updatedListDescription =
        (TextView) findView(root, R.id.app_info_updated_list_description);
    final RecyclerView updatedRecyclerView =
        (RecyclerView) findView(root, R.id.updated_recycler_view);

    // Set up list of updated apps.
    updatedAdapter.get().setPackages(updatedApps);
    updatedRecyclerView.setLayoutManager(new LinearLayoutManager(appContext.get()));
    updatedRecyclerView.setHasFixedSize(true);
    updatedRecyclerView.setAdapter(updatedAdapter.get());
    updatedRecyclerView.setNestedScrollingEnabled(false);
    updatedListTitle.setText(
        appContext.get().getString(R.string.appmanager_app_info_updated_list_title));

    String installerTitle = appContext.get().getString(R.string.installer_app_name);

    // Chooses between the empty and non-empty text by the adapter's item count, as the Installed
    // list does, but formats it with the installer name only.
    updatedListDescription.setText(
        updatedAdapter.get().getItemCount() == 0
            ? appContext
                .get()
                .getString(R.string.appmanager_app_info_updated_list_empty_descr, installerTitle)
            : appContext
                .get()
                .getString(R.string.appmanager_app_info_updated_list_descr, installerTitle));
  }

  void bindOtherAppsList(View root) {
    final TextView otherAppListTitle =
        (TextView) findView(root, R.id.app_info_other_apps_list_title);
    final TextView otherAppListDescription =
        (TextView) findView(root, R.id.app_info_other_apps_list_description);
    final RecyclerView otherAppsRecyclerView =
        (RecyclerView) findView(root, R.id.other_apps_recycler_view);

    // The flag only sets these views to visible; when it is off, their visibility stays as the
    // layout defines it. The list is still filled and bound either way.
    if (gatekeepers.get().isEnabled("appmanager_app_info_others_list_gk")) {
      otherAppListTitle.setVisibility(View.VISIBLE);
      otherAppListDescription.setVisibility(View.VISIBLE);
      otherAppsRecyclerView.setVisibility(View.VISIBLE);
    }

    // Set up list of other apps.
    otherAppsAdapter.get().setPackages(otherApps);
    otherAppsRecyclerView.setLayoutManager(new LinearLayoutManager(appContext.get()));
    otherAppsRecyclerView.setHasFixedSize(true);
    otherAppsRecyclerView.setAdapter(otherAppsAdapter.get());
    otherAppsRecyclerView.setNestedScrollingEnabled(false);
    otherAppListTitle.setText(
        appContext.get().getString(R.string.appmanager_app_info_other_apps_list_title));

    String installerTitle = appContext.get().getString(R.string.installer_app_name);
    otherAppListDescription.setText(
        otherAppsAdapter.get().getItemCount() == 0
            ? appContext
                .get()
                .getString(
                    R.string.appmanager_app_info_other_apps_list_empty_descr, installerTitle)
            : appContext
                .get()
                .getString(R.string.appmanager_app_info_other_apps_list_descr, installerTitle));
  }
}
