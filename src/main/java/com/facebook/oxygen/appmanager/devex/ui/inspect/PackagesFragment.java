/*
 * Lists every package that has a release from the debug release query, colored by how the
 * installed version compares with the newest release and annotated with first-party management
 * settings. Three independent fetches fill shared collections on the fragment: installed packages
 * and releases are delivered on the UI thread, and managed packages on a background thread that
 * then posts the refresh. Each delivery rebuilds the adapter from all three collections. onResume
 * starts a full refresh and listens for package changes until onPause.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.executors.serial.SerialListeningExecutorService;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListenerDispatcher;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.secure.intent.IntentLaunchers;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

@SuppressLint("SetTextI18n")
public class PackagesFragment extends InjectableFragment {
    private final Provider<FluentCallbacks> callbackHandler =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
    /**
     * Runs the resume-time refresh and the release fetch.
     */
    private final Provider<ListeningExecutorService> listeningExecutor =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
    /**
     * Runs the installed-package and managed-package lookups.
     */
    private final Provider<SerialListeningExecutorService> backgroundExecutors =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.serialExecutorService, this);
    /**
     * Status text and list refreshes are posted here so they touch views on the UI thread.
     */
    private final Provider<ExecutorService> executorService =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, this);
    final Provider<ReleaseProtocolClient> releaseFetcher =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this);
    final Provider<PackageManager> packageManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
    final Provider<FirstPartyAppStore> firstPartyFetcher =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this);
    /**
     * Supplies the first-party filters that FetchReleasesCallable puts into the release query.
     */
    final Provider<ReleaseFilterFactory> updateManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RELEASE_FILTER_FACTORY_ID, this);
    final Provider<CompressionRegistry> compressionProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.COMPRESSION_REGISTRY_ID, this);
    final Provider<ContentResolver> contentResolver =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, this);
    private final Provider<DeltaPackageListenerDispatcher> packageRegistry =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.deltaPackageListenerDispatcher);

    private final PackageEventListener packageListener =
        new PackageEventListener();

    TextView statusView;
    private ListView listView;
    private Button refreshButton;
    /**
     * FetchReleasesCallable reads this from a worker thread when it builds the query.
     */
    CheckBox showAllBox;

    /**
     * The latest releases, replaced as a whole by ReleaseFetchCallback on the UI thread.
     */
    final List<ReleaseInfo> releases =
        new LinkedList<>();
    /**
     * Installed packages keyed by package name, rebuilt by InstalledPackagesCallback.
     */
    final Map<String, PackageInfo> installedPackages =
        new HashMap<>();
    /**
     * ManagedPackagesCallback writes this and the settings map on a background thread, while
     * applyPackageData reads them on the UI thread.
     */
    final Set<String> managedPackageNames =
        new HashSet<>();
    final Map<String, FirstPartySettings> settingsByPackage =
        new HashMap<>();
    /**
     * The adapter keeps its own copies of these collections, so new fetch results show only after
     * applyPackageData runs.
     */
    final PackagesAdapter adapter =
        new PackagesAdapter();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_packages_list, container, false);

        statusView = (TextView) findView(view, R.id.status);
        listView = (ListView) findView(view, R.id.list);
        refreshButton = (Button) findView(view, R.id.refresh);
        showAllBox = (CheckBox) findView(view, R.id.show_all);

        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        // Row clicks open PackageReleasesFragment through openReleaseDetails.
        listView.setOnItemClickListener(new PackageItemClickListener(this));
        refreshButton.setOnClickListener(new RefreshClickListener(this));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs a full refresh on the background executor, then adds the package
        // listener.
        loadReleases();
        packageRegistry.get().addListener(this.packageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        packageRegistry.get().removeListener(this.packageListener);
    }

    private void loadReleases() {
        // refreshAll starts off the UI thread; its status text still goes through the UI executor.
        this.listeningExecutor.get().execute(new RefreshRunnable(this));
    }

    void showStatus(final String status) {
        final StatusTextRunnable statusTextRunnable = new StatusTextRunnable(this, status);
        this.executorService.get().execute(statusTextRunnable);
    }

    /**
     * The three fetches are started without waiting. Their callbacks can arrive in any order, and
     * each one rebuilds the list from whatever data is present.
     */
    final void refreshAll() {
        this.showStatus("Fetching releases...");
        this.fetchInstalledPackages();
        this.fetchManagedPackages();
        this.fetchReleaseInfo();
    }

    final void postListUpdate() {
        final ListRefreshRunnable listRefreshRunnable = new ListRefreshRunnable(this);
        this.executorService.get().execute(listRefreshRunnable);
    }

    final void applyPackageData() {
        // This must run on the UI thread because it notifies the adapter; background callers go
        // through postListUpdate.
        this.adapter.updateData(this.releases, this.installedPackages, this.managedPackageNames, this.settingsByPackage);
    }

    private void fetchInstalledPackages() {
        final InstalledPackagesCallback installedPackagesCallback = new InstalledPackagesCallback(this);
        // The result is delivered on the UI thread, so the callback updates the adapter directly.
        this.callbackHandler.get().createBuilder(this.createInstalledPackagesTask()).named("get_installed_packages").boundTo(this).withDefaults().onUiThread().subscribe(installedPackagesCallback);
    }

    private ListenableFuture<List<PackageInfo>> createInstalledPackagesTask() {
        return this.backgroundExecutors.get().submit(new InstalledPackagesCallable(this));
    }

    private void fetchManagedPackages() {
        final ManagedPackagesCallback managedPackagesCallback = new ManagedPackagesCallback(this);
        // Delivered off the UI thread; the callback posts the list update itself.
        this.callbackHandler.get().createBuilder(this.createManagedPackagesTask()).named("get_managed_packages").boundTo(this).withDefaults().onBackgroundThread().subscribe(managedPackagesCallback);
    }

    private ListenableFuture<List<PackageInfo>> createManagedPackagesTask() {
        return this.backgroundExecutors.get().submit(new FirstPartyPackagesCallable(this));
    }

    private void fetchReleaseInfo() {
        final ReleaseFetchCallback releaseFetchCallback = new ReleaseFetchCallback(this);
        this.callbackHandler.get().createBuilder(this.createReleasesTask()).named("fetch_releases").boundTo(this).withDefaults().onUiThread().subscribe(releaseFetchCallback);
    }

    private ListenableFuture<List<ReleaseInfo>> createReleasesTask() {
        // Releases are fetched on the listening executor, separately from the serial package
        // lookups.
        return this.listeningExecutor.get().submit(new FetchReleasesCallable(this));
    }

    /**
     * s is the package name, s2 the signature (null when no settings are loaded) and releaseInfo
     * the row's release. All three go in as extras for PackageReleasesFragment.
     */
    void openReleaseDetails(final String s, final String s2, final ReleaseInfo releaseInfo) {
        final Intent releaseInfo2 = FragmentHostActivity.createIntent(this.getContext(), PackageReleasesFragment.class);
        releaseInfo2.putExtra("package_name", s);
        releaseInfo2.putExtra("package_signature", s2);
        releaseInfo2.putExtra("release_info", releaseInfo);
        IntentLaunchers.getInstance().getLauncher().launchActivity(releaseInfo2, this.getActivity());
    }

    /**
     * Rendering snapshot of the fragment's data. The rows are the sorted package names that have a
     * release.
     */
    class PackagesAdapter extends BaseAdapter
    {
        final List<String> packageNames;
        final Map<String, ReleaseInfo> releasesByPackage;
        private final Map<String, PackageInfo> installedByPackage;
        private final Set<String> managedPackages;
        final Map<String, FirstPartySettings> settingsMap;

        private PackagesAdapter() {
            this.packageNames = new ArrayList<>();
            this.releasesByPackage = new HashMap<>();
            this.installedByPackage = new HashMap<>();
            this.managedPackages = new HashSet<>();
            this.settingsMap = new HashMap<>();
        }

        /**
         * The item at a position is the release for that row's package.
         */
        @Override
        public Object getItem(final int n) {
            return this.getReleaseAt(n);
        }

        @Override
        public int getCount() {
            return this.packageNames.size();
        }

        public ReleaseInfo getReleaseAt(final int n) {
            return this.releasesByPackage.get(this.packageNames.get(n));
        }

        @Override
        public long getItemId(final int n) {
            // The row position doubles as the id, so ids follow the sort order rather than the
            // package.
            return n;
        }

        @Override
        public View getView(final int n, View inflate, final ViewGroup viewGroup) {
            // A recycled row view is reused when offered, and a new one is inflated otherwise.
            if (inflate == null) {
                inflate = LayoutInflater.from(PackagesFragment.this.getContext()).inflate(R.layout
                    .item_packages_list, viewGroup, false);
            }
            final String s = this.packageNames.get(n);
            final TextView textView = (TextView) inflate.findViewById(R.id.package_name);
            final TextView packageNameView = (TextView) inflate.findViewById(R.id.is_first_party);
            final TextView statusView = (TextView) inflate.findViewById(R.id.is_installed);
            // Every row name comes from the releasesByPackage keys, so releaseAt is present for
            // each row.
            final ReleaseInfo releaseAt = this.getReleaseAt(n);
            final PackageInfo packageInfo = this.installedByPackage.get(s);
            int colorId;
            // For a package that is not installed, only the name and the newest release version
            // are shown, on the fallback color.
            if (packageInfo == null) {
                textView.setText(s);
                statusView.setText(("not installed; newest version available: " + releaseAt.versionCode));
                colorId = -7829368;
            }
            else {
                textView.setText(s + ", sdk=" + packageInfo.applicationInfo.targetSdkVersion + ", v=" + packageInfo
                    .versionCode);
                // Worked example: with installed version 110, release 120 takes this branch, 100
                // takes the next one, and 110 takes the up-to-date branch.
                if (releaseAt.versionCode > packageInfo.versionCode) {
                    statusView.setText(("newer version available: " + releaseAt.versionCode));
                    colorId = -65536;
                }
                else if (releaseAt.versionCode < packageInfo.versionCode) {
                    statusView.setText(("older versions available: " + releaseAt.versionCode));
                    colorId = -16776961;
                }
                else if (releaseAt.versionCode == packageInfo.versionCode) {
                    statusView.setText("up to date");
                    colorId = -16711936;
                }
                else {
                    colorId = -7829368;
                }
            }
            // Translucent tint of the status color.
            inflate.setBackground(new ColorDrawable(colorId & 0xFFFFFF | 0x33000000));
            // Managed apps show their auto-update and two notification flags, or a marker when no
            // settings were loaded.
            if (this.managedPackages.contains(s)) {
                final FirstPartySettings firstPartySettings = this.settingsMap.get(s);
                final StringBuilder sb = new StringBuilder();
                sb.append("managed app; ");
                if (firstPartySettings == null) {
                    sb.append(" [no settings]");
                }
                else {
                    sb.append(" update=").append(firstPartySettings.isAutoUpdateEnabled()).append(", notif: updates=")
                                        .append(firstPartySettings.isUpdateAvailableNotifEnabled()).append(", installed=").append(firstPartySettings.isUpdateInstalledNotifEnabled());
                }
                packageNameView.setTextColor(-16777216);
                packageNameView.setText((CharSequence) sb.toString());
            }
            else {
                packageNameView.setTextColor(-65536);
                packageNameView.setText("unmanaged app");
            }
            return inflate;
        }

        /**
         * Replaces all adapter state by copying the given collections. Later changes in the
         * fragment do not show until the next call.
         */
        public void updateData(final List<ReleaseInfo> list, final Map<String, PackageInfo> map, final Set<String> set, final Map<String, FirstPartySettings> map2) {
            this.releasesByPackage.clear();
            this.packageNames.clear();
            this.installedByPackage.clear();
            this.managedPackages.clear();
            this.settingsMap.clear();
            for (final ReleaseInfo releaseInfo : list) {
                // If two releases share a package name, the later one in the list wins.
                this.releasesByPackage.put(releaseInfo.packageName, releaseInfo);
            }
            this.installedByPackage.putAll(map);
            this.managedPackages.addAll(set);
            this.settingsMap.putAll(map2);
            // Only packages with a release become rows; installed or managed packages without one
            // are not listed.
            this.packageNames.addAll(this.releasesByPackage.keySet());
            // Names are sorted in String natural order, so the same set always yields the same row
            // positions.
            Collections.sort(this.packageNames);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Package events refresh only the installed and managed data. Releases stay as they are until
     * the next resume or refresh.
     */
    private class PackageEventListener implements DeltaPackageListener {
        @Override
        public void onPackageChanged(final String s) {
            DebugLogger.debug("PackagesFragment", "onPackageEvent(): package=%s", s);
            PackagesFragment.this.fetchInstalledPackages();
            PackagesFragment.this.fetchManagedPackages();
        }
    }
}
