/*
 * Shows the managed apps contract as a list, with the stored contract name, its UUID and a
 * restricted-mode note above it. refreshContracts posts a ReloadTask to the background executor.
 * loadManagedApps then reads all contract apps and asks FirstPartyAppStore whether each one is
 * managed. The results return to the UI thread through UpdateListTask, which refills the shared
 * adapter. The adapter is built in onCreate, before onCreateView attaches it to the list, and the
 * refresh button repeats the same load.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.firstparty.managedapps.contract.ManagedApp;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.bindings.BindingIds;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the managed apps.
 */
public class ManagedAppsFragment extends InjectableFragment {
  private final Provider<ManagedAppsStorage> contractProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.managedAppsStorage);

  private final Provider<FirstPartyAppStore> installChecker =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this);

  private final Provider<PreloadedAppManager> preloadedAppsProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.preloadedAppManager);

  private final Provider<ListeningExecutorService> executorProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  private final Provider<SharedPreferences> preferencesProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this);

  private final Provider<PackageEnumerator> packageEnumeratorProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.packageEnumerator, this);

  private final Provider<RestrictedModeController> restrictedModeProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, this);

  /**
   * Package-private so that UpdateListTask can replace its contents on the UI thread.
   */
  ManagedAppsAdapter adapter;

  // views
  private ListView listView;
  private Button refreshButton;
  private TextView contractDetails;

  // lets the click listener trigger the private refresh
  static void requestRefresh(ManagedAppsFragment fragment) {
    fragment.refreshContracts();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must exist before onCreateView runs, since that method attaches it to the list.
    adapter =
        new ManagedAppsAdapter(
            getContext(), preloadedAppsProvider.get(), packageEnumeratorProvider.get());
    // The first load starts before the view exists; results only change the adapter, which the
    // list reads once it is attached.
    refreshContracts();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_managed_apps, container, false);

    listView = (ListView) findView(root, R.id.list);
    listView.setAdapter(adapter);
    refreshButton = (Button) findView(root, R.id.refresh);
    refreshButton.setOnClickListener(new RefreshClickListener(this));
    contractDetails = (TextView) findView(root, R.id.contract_details);

    // When either preference was never written, getString returns the null default and the text
    // shows null.
    String name =
        preferencesProvider
            .get()
            .getString("/oxygen/app_manager/managed_apps_contract_name", null);
    String uuid =
        preferencesProvider
            .get()
            .getString("/oxygen/app_manager/managed_apps_contract_uuid", null);

    StringBuilder sb = new StringBuilder();
    sb.append("Contract Name: ").append(name).append("\n");
    sb.append("Contract UUID: ").append(uuid);

    if (restrictedModeProvider.get().isRestricted()) {
      sb.append("\nRestricted mode!");
    }

    contractDetails.setText(sb);

    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setTitle("Managed Apps");
  }

  private void refreshContracts() {
    // The load runs off the UI thread because it reads storage and queries the store for every
    // app.
    executorProvider.get().execute(new ReloadTask(this));
  }

  final void loadManagedApps() {
    // Runs on the executor thread, so it must not touch views directly.
    List<ManagedApp> apps = contractProvider.get().getAllApps();

    List<ManagedAppEntry> entries = new ArrayList<>();

    for (ManagedApp app : apps) {
      boolean managed =
          installChecker.get().isManaged(app.getPackageName(), app.getSignatureHash());

      entries.add(new ManagedAppEntry(app, managed));
    }

    // If the fragment is detached by the time loading ends, getActivity returns null and the
    // results are dropped.
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    // Only the finished list crosses to the UI thread, so the adapter is changed on the thread
    // that draws it.
    activity.runOnUiThread(new UpdateListTask(this, entries));
  }
}
