/*
 * Shows every managed package with its split modules. onCreate builds the PackageAdapter and
 * starts a background PackageLoader at once. onCreateView attaches that adapter to the ListView,
 * and loaded results reach it on the UI thread through PackageResultPoster. While resumed, the
 * fragment is registered with the package-change dispatcher, and each reported change starts
 * another full reload.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.R;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.oxygen.appmanager.firstparty.managedapps.ManagedAppsStorage;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListenerDispatcher;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.util.concurrent.ListeningExecutorService;

public class ModulesListFragment extends InjectableFragment implements DeltaPackageListener {
  private ListView listView;
  /**
   * Package-private so PackageResultPoster can hand it results. It is created in onCreate, before
   * onCreateView attaches it to the list.
   */
  PackageAdapter packageAdapter;

  private final Provider<ListeningExecutorService> executor =
    InjectorRegistry.getProvider(BindingKeys.BACKGROUND_EXECUTOR, this);

  final Provider<ManagedAppsStorage> packageRegistry =
    InjectorRegistry.getProvider(BindingKeys.MANAGED_APPS_STORAGE_ID);

  final Provider<PackageManager> packageManager =
    InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, this);

  final Provider<ModuleAdapterFactory> moduleAdapterFactory =
    InjectorRegistry.getProvider(BindingKeys.MODULE_ADAPTER_FACTORY_ID, this);

  private final Provider<DeltaPackageListenerDispatcher>
    packageObserver = InjectorRegistry.getProvider(BindingKeys.deltaPackageListenerDispatcher);

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    packageAdapter = new PackageAdapter();
    // Loading begins before any view exists; the adapter keeps the results until the ListView is
    // attached.
    loadPackages();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_modules_list, container, false);
    this.listView = (ListView) findView(root, R.id.package_list);
    this.listView.setAdapter(packageAdapter);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the removal in onPause, so package changes trigger reloads only while the
    // fragment is resumed.
    packageObserver.get().addListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    packageObserver.get().removeListener(this);
  }

  private void loadPackages() {
    this.executor.get().execute(new PackageLoader(this));
  }

  @Override
  public void onPackageChanged(final String packageName) {
    // The changed package name is not used; any change reloads all managed apps.
    loadPackages();
  }
}
