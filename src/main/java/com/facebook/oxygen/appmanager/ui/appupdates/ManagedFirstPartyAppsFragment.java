/*
 * Shows the installed first-party apps as a list and opens the per-app update settings screen when
 * a row is tapped. Each onResume starts a load: FirstPartyPackagesCallable scans installed
 * packages on the executor, and SettingsLoadCallback either fills the shared adapter or shows a
 * dialog that finishes the activity. The last successful result is kept in managedPackages, so a
 * resumed fragment can show rows before the new load completes. onCreateView must run before any
 * callback, because hideProgressBar uses the view it stores.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;

public class ManagedFirstPartyAppsFragment extends InjectableFragment {
    private final Provider<ListeningExecutorService> executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
    private final Provider<FluentCallbacks> taskRunner = InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
    private final Provider<FirstPartyAppStore> packageManagerHelper = InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this);
    /**
     * Set in onCreateView. It stays null until then, so hideProgressBar must not run earlier.
     */
    private ProgressBar progressBar;
    final Provider<PreloadedAppsAdapter> adapter = InjectorRegistry.getProvider(BindingIds.BindingKeys.PRELOADED_APPS_ADAPTER, this);
    /**
     * Last non-empty package list from SettingsLoadCallback. It is null until the first successful
     * load and is not cleared when a later load comes back empty.
     */
    ImmutableList<String> managedPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cached result from an earlier load is shown at once and the spinner hidden. A fresh
        // load still follows so that newly installed or removed apps show up.
        if (this.managedPackages != null) {
            this.adapter.get().updateItems(this.managedPackages);
            hideProgressBar();
        }
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.first_party_apps_fragment, container, false);
        ListView listView = (ListView) layout.findViewById(R.id.list_view);
        listView.setAdapter(this.adapter.get());
        // The listener reads rows through the same adapter instance that is bound here, so row
        // positions and item indexes agree.
        listView.setOnItemClickListener(new FirstPartyItemClickListener(this));
        this.progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        return layout;
    }

    void hideProgressBar() {
        // 8 is View.GONE, so the bar is removed from layout rather than merely made invisible.
        this.progressBar.setVisibility(8);
    }

    private void loadSettings() {
        // The load task is created and submitted at once. The result goes to SettingsLoadCallback,
        // which updates the adapter or shows the no-apps dialog.
        this.taskRunner.get().createBuilder(createLoadTask()).forKey("get_first_party_settings").bindLifecycle(this).removingOnComplete().useExecutorService().subscribe(new SettingsLoadCallback(this));
    }

    private ListenableFuture<List<String>> createLoadTask() {
        return this.executor.get().submit(new FirstPartyPackagesCallable(this));
    }

    /**
     * Runs on the executor through FirstPartyPackagesCallable. It returns an empty list, never
     * null, when nothing matches.
     */
    final List<String> getManagedFirstPartyPackages() {
        List<String> firstParties = new ArrayList<>();
        for (PackageInfo info : this.packageManagerHelper.get().getInstalledPackages()) {
            // Only installed packages whose names appear in the first-party set are kept. The
            // order follows the package manager's listing and is later sorted by the adapter.
            if (FirstPartyPackages.firstPartyPackages.contains(info.packageName)) {
                firstParties.add(info.packageName);
            }
        }
        return firstParties;
    }

    final void showNoAppsDialog() {
        // This throws NullPointerException if the fragment is no longer attached when the empty
        // result arrives.
        Activity activity = Preconditions.checkNotNull(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK button only cancels the dialog. The cancel listener then finishes the activity,
        // so an empty result always ends on leaving this screen.
        builder.setCancelable(true).setTitle(R.string.no_managed_first_party_apps_dialog_title).setMessage(R.string.no_managed_first_party_apps_dialog_message).setNegativeButton(android.R.string.ok, new CancelDialogClickListener(this)).setOnCancelListener(new FinishOnCancelListener(this, activity)).create().show();
    }

    void openUpdateSettings(String packageName) {
        // The URI is built as <scheme>://<host>/updatesettings?package=<name>, with scheme and
        // host taken from string resources. For example, package "a.b" gives
        // .../updatesettings?package=a.b.
        Uri uri = new Uri.Builder().scheme(getString(R.string.uri_scheme)).authority(getString(R.string.uri_host)).appendPath("updatesettings").appendQueryParameter("package", packageName).build();
        Intent browseIntent = new Intent("android.intent.action.VIEW", uri);
        startActivity(browseIntent);
    }
}
