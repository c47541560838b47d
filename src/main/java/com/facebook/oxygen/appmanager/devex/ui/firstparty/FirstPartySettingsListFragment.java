/*
 * Lists every package found either in the settings storage or among the installed first-party
 * packages. Each package is keyed by name plus signature and shown with the settings loaded from
 * the content provider. rebuildList runs on the IO executor (on resume, on refresh, or after
 * clear-all), merges the two sources, sorts the entries, and passes them to LoadedItemsUpdater
 * through the UI_EXECUTOR executor. AppListAdapter draws each entry with a tinted background and a
 * text summary, and ItemClickListener handles taps on a row.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ResourceIds.IdRes;
import com.facebook.ResourceIds.LayoutRes;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class FirstPartySettingsListFragment extends InjectableFragment {

  /**
   * An alpha of 50 out of 255 gives a faint tint: green for packages on the device, red otherwise.
   */
  private static final int RED_TINT = Color.argb(50, 255, 0, 0);
  private static final int GREEN_TINT = Color.argb(50, 0, 255, 0);

  private final Provider<PackageEnumerator> packageEnumerator =
      com.facebook.inject.InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PACKAGE_ENUMERATOR, this);
  private final Provider<PackageManager> packageManager =
      com.facebook.inject.InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<FirstPartyAppStore> installedPackagesProvider =
      com.facebook.inject.InjectorRegistry.getProvider(
          BindingIds.BindingKeys.FIRST_PARTY_CHECKER_ID, this);
  private final Provider<SettingsStorage> settingsRepository =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SETTINGS_STORE_ID);
  private final Provider<ContentResolver> contentResolver =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, this);
  private final Provider<ExecutorService> ioExecutor =
      com.facebook.inject.InjectorRegistry.getProvider(
          BindingIds.BindingKeys.EXECUTOR_SERVICE, this);
  /**
   * Bound to the UI_EXECUTOR key. The finished list is handed over through it.
   */
  private final Provider<ExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);


  private ListView listView;
  private Button refreshButton;
  private Button clearAllButton;
  TextView summaryView;
  AppListAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created once here and kept across view recreation. onCreateView only attaches
    // it to the new ListView.
    adapter = new AppListAdapter();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View ui = inflater.inflate(
        LayoutRes.fragment_first_party_settings_list, container, false);
    summaryView = (TextView) findView(ui, IdRes.summary);
    refreshButton = (Button) findView(ui, IdRes.refresh);
    clearAllButton = (Button) findView(ui, IdRes.clearall);
    listView = (ListView) findView(ui, IdRes.list);
    listView.setAdapter(adapter);

    refreshButton.setOnClickListener(
        new RefreshClickListener(this));
    clearAllButton.setOnClickListener(
        new ClearAllClickListener(this));

    return ui;

  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the list on every resume.
    loadAppsAsync();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  final void clearAllAsync() {
    ioExecutor.get().execute(new ClearAllRunnable(this));
  }

  /**
   * Runs on the IO executor. Clearing and rebuilding happen in one task, so the list shows the
   * cleared state.
   */
  final void clearAllSettings() {
    settingsRepository.get().clearSettings();
    rebuildList();
  }

  final void loadAppsAsync() {
    ioExecutor.get().execute(new RebuildListRunnable(this));
  }

  final void rebuildList() {

    List<AppEntry> applications = new ArrayList<>();
    // settingsApps maps names to the stored signatures. installedApps maps installed package names
    // to their signature hashes.
    Multimap<String, String> settingsApps = loadFirstPartySettings();
    Multimap<String, String> installedApps = loadInstalledPackages();

    // A HashMultimap drops duplicate pairs. For example, ("a","s1") in both sources plus
    // ("a","s2") only among installed packages gives two entries, not three.
    Multimap<String, String> apps = com.google.common.collect.HashMultimap.create();
    apps.putAll(settingsApps);
    apps.putAll(installedApps);

    for (Map.Entry<String, String> app : apps.entries()) {
      final String packageName = app.getKey();
      final String packageSignature = app.getValue();

      Uri uri = FirstPartySettingsUris.forPackage(packageName, packageSignature);
      // One content-provider load per pair, all on the IO executor.
      FirstPartySettings settings = FirstPartySettings.load(contentResolver.get(), uri);

      // The flags test membership of the exact name and signature pair, not the name alone.
      applications.add(new AppEntry(
          settings,
          installedApps.containsEntry(packageName, packageSignature),
          settingsApps.containsEntry(packageName, packageSignature),
          installedApps.containsEntry(packageName, packageSignature))
      );
    }

    // Sorted by package name, then by signature, through AppEntry.compareTo.
    Collections.sort(applications);

    // The finished list goes to the UI_EXECUTOR executor, which updates the adapter.
    backgroundExecutor.get().execute(new LoadedItemsUpdater(this, applications));
  }

  private Multimap<String, String> loadFirstPartySettings() {
    List<Setting> firstPartySettings = settingsRepository.get().getAllSettings();
    Multimap<String, String> apps = com.google.common.collect.HashMultimap.create();
    for (Setting item : firstPartySettings) {
      // The key is the setting's name and the value is its stored signature.
      apps.put(item.getName(), item.getPackageSignature());
    }

    return apps;
  }

  private Multimap<String, String> loadInstalledPackages() {
    final List<PackageInfo> packageList = installedPackagesProvider.get().getInstalledPackages();
    Multimap<String, String> packageNames = com.google.common.collect.HashMultimap.create();
    for (PackageInfo packageInfo : packageList) {
      // The value is the enumerator's signature hash for the package. Membership checks compare it
      // with stored signatures by string equality.
      packageNames.put(packageInfo.packageName,
                       packageEnumerator.get().getSignatureHash(packageInfo.packageName));
    }

    return packageNames;
  }

  /**
   * The extras "package_name" and "package_signature" are the ones
   * FirstPartySettingsFragment.onCreate requires.
   */
  void openPackageSettings(String packageName, String signature) {

    Intent details =
        FragmentHostActivity.createIntent(getContext(), FirstPartySettingsFragment.class);
    details.putExtra("package_name", packageName);
    details.putExtra("package_signature", signature);

    // requireContext throws if the fragment is not attached.
    com.facebook.secure.intent.IntentLaunchers.getInstance().getLauncher().launchActivity(details, requireContext());
  }

  /**
   * Keeps its own list of entries. setEntries replaces that list and notifies the ListView.
   */
  class AppListAdapter extends BaseAdapter {
    final FirstPartySettingsListFragment fragment = FirstPartySettingsListFragment.this;
    private final List<AppEntry> entries = new ArrayList<AppEntry>();

    private AppListAdapter() {}

    public void setEntries(List<AppEntry> entries) {
      // Clearing first means entries from an earlier rebuild do not linger. Copying means later
      // changes to the caller's list do not reach the adapter.
      this.entries.clear();
      this.entries.addAll(entries);
      this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public Object getItem(int position) {
      return getEntry(position);
    }

    public AppEntry getEntry(int position) {
      return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position is the id, so ids do not stay stable across rebuilds.
      return (long) position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      View itemView;
      // A recycled row is reused when one is given. Every field of the row is reset below.
      if (convertView == null) {
        itemView = inflater.inflate(
            LayoutRes.item_first_party_settings, parent, false);
      } else {
        itemView = convertView;
      }

      ImageView icon = (ImageView) itemView.findViewById(IdRes.icon);
      TextView label = (TextView) itemView.findViewById(IdRes.label);
      TextView packageNameLabel = (TextView) itemView.findViewById(IdRes.package_name);
      TextView signatureLabel = (TextView) itemView.findViewById(IdRes.package_signature);
      TextView summary = (TextView) itemView.findViewById(IdRes.summary);

      // Visibility is reset because a recycled row may still have views hidden from the entry it
      // showed before.
      icon.setVisibility(View.VISIBLE);
      label.setVisibility(View.VISIBLE);
      packageNameLabel.setVisibility(View.VISIBLE);
      signatureLabel.setVisibility(View.VISIBLE);
      summary.setVisibility(View.VISIBLE);

      AppEntry entry = getEntry(position);

      if (entry.onDevice) {
        itemView.setBackgroundColor(GREEN_TINT);
      } else {
        itemView.setBackgroundColor(RED_TINT);
      }

      ApplicationInfo appInfo = null;
      // App info is looked up only for packages on the device. A failed lookup leaves appInfo
      // null, which hides the icon and label.
      if (entry.onDevice) {
        try {
          appInfo = packageManager.get().getApplicationInfo(entry.settings.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
      }

      if (appInfo != null) {
        Drawable d = appInfo.loadIcon(packageManager.get());
        icon.setImageDrawable(d);

        label.setVisibility(View.VISIBLE);
        CharSequence labelText = appInfo.loadLabel(packageManager.get());
        // A null label hides the view instead of showing empty text.
        if (labelText != null) {
          label.setText(labelText.toString());
        } else {
          label.setVisibility(View.GONE);
        }

      } else {
        icon.setVisibility(View.INVISIBLE);
        label.setVisibility(View.GONE);
      }

      packageNameLabel.setText(entry.settings.getPackageName());
      signatureLabel.setText(entry.settings.getPackageSignature());

      StringBuilder summaryText = new StringBuilder();
      summaryText.append("first party = ")
                 .append(entry.firstParty)
                 .append("\n");
      summaryText.append("present in db = ")
                 .append(entry.inDatabase)
                 .append("\n");
      summaryText.append("present on device: ")
                 .append(entry.onDevice)
                 .append("\n");

      summaryText.append("------------------------------------------\n");

      summaryText.append("is managed app: ")
                 .append(entry.settings.isManagedApp())
                 .append("\n");

      summaryText.append("auto update: ")
                 .append(entry.settings.isAutoUpdateEnabled())
                 .append("\n");

      summaryText.append("update available notif: ")
                 .append(entry.settings.isUpdateAvailableNotifEnabled())
                 .append("\n");

      summaryText.append("update installed notif: ")
                 .append(entry.settings.isUpdateInstalledNotifEnabled())
                 .append("\n");

      summaryText.append("rollout token: ")
                 .append(entry.settings.getRolloutToken())
                 .append("\n");

      summaryText.append("TOS accepted: ")
                 .append(entry.settings.isTosAccepted())
                 .append("\n");

      summaryText.append("Should accept tos: ")
                 .append(entry.settings.shouldAcceptTos())
                 .append("\n");

      summaryText.append("Should display explicit tos: ")
                 .append(entry.settings.shouldDisplayExplicitTos())
                 .append("\n");

      summary.setText(summaryText.toString());
      // A new listener is set on every bind, so a recycled row opens the entry it now shows.
      itemView.setOnClickListener(new ItemClickListener(this, entry));

      return itemView;
    }
  }

  /**
   * An entry's identity is its package name plus signature. The three flags record where the pair
   * was found.
   */
  class AppEntry implements Comparable {
    public final FirstPartySettings settings;
    public final boolean firstParty;
    public final boolean inDatabase;
    public final boolean onDevice;

    @Override
    public int compareTo(Object o) {
      return compareEntries((AppEntry) o);
    }

    private AppEntry(FirstPartySettings settings, boolean firstParty, boolean inDatabase,
                     boolean onDevice) {
      this.settings = settings;
      this.firstParty = firstParty;
      this.inDatabase = inDatabase;
      this.onDevice = onDevice;
    }

    /**
     * Two entries are equal when both the package name and the signature match, the same fields
     * compareEntries orders by.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof AppEntry)) {
        return false;
      }
      if (obj == null) {
        return false;
      }
      AppEntry other = (AppEntry) obj;
      return settings.getPackageName().equals(other.settings.getPackageName()) &&
             settings.getPackageSignature().equals(other.settings.getPackageSignature());
    }

    /**
     * ComparisonChain stops at the first difference. ("a","z") sorts before ("b","a"), and when
     * names match the signature decides.
     */
    public int compareEntries(AppEntry other) {
      return ComparisonChain.start()
              .compare(settings.getPackageName(), other.settings.getPackageName())
              .compare(settings.getPackageSignature(), other.settings.getPackageSignature())
              .result();
    }
  }
}
