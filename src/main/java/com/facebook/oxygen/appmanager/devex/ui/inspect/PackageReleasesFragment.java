/*
 * Shows the releases the server offers for one package next to what is installed on the device,
 * with buttons to fetch more. Loading runs in two chains. First, onResume hands LoadSettingsTask
 * to the background executor; it reads the first-party settings and then posts RefreshTask to the
 * UI executor. Second, the load and refresh buttons call loadMore, which raises limit and submits
 * FetchReleasesTask; FetchCallback copies its result into releases. The helper classes reach the
 * package-private fields directly, and ReleaseAdapter reads the shared releases list and
 * packageInfo on every redraw.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.firstparty.FirstPartySettingsFragment;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;
import com.facebook.secure.intent.IntentLaunchers;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PackageReleasesFragment extends InjectableFragment {
  /**
   * Required argument, since onCreate throws without it; it keys the release filter, the package
   * lookup and every screen opened from here.
   */
  String packageName;
  /**
   * Optional. When null, first-party settings are never loaded and the settings button stays
   * hidden.
   */
  String packageSignature;
  private PackageInfo packageInfo;
  private FirstPartySettings firstPartySettings;

  private ImageView iconView;
  private TextView labelView;
  private TextView packageNameView;
  private TextView versionCodeView;
  private TextView firstPartyView;
  TextView countView;

  private Button firstPartySettingsButton;
  private Button installModulesButton;
  private ListView listView;

  ReleaseAdapter adapter;

  private final Provider<FluentCallbacks> taskManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);

  /**
   * Pool bound as BACKGROUND_EXECUTOR; the settings load and the release query are both submitted
   * here.
   */
  private final Provider<com.google.common.util.concurrent.ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  private final Provider<PackageManager> packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<ContentResolver> contentResolver = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, this);

  final Provider<ReleaseFilterFactory> releaseFilterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_FILTER_FACTORY_ID, this);
  final Provider<ReleaseProtocolClient> releaseClient = InjectorRegistry.getProvider(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this);

  /**
   * Executor bound as UI_EXECUTOR. RefreshTask and the status text updates are posted here, so
   * background tasks hand their view work back through it.
   */
  private final Provider<ExecutorService> executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);

  final Provider<CompressionRegistry> compressionHelper = InjectorRegistry.getProvider(BindingIds.BindingKeys.COMPRESSION_REGISTRY_ID, this);

  /**
   * Backing list for ReleaseAdapter. onCreate seeds it with the release passed in the arguments,
   * and FetchCallback replaces its contents after each successful fetch.
   */
  List<ReleaseInfo> releases = new ArrayList<>();

  // number of releases requested from the server
  int limit = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws unless arguments exist and carry package_name; release_info and package_signature are
    // read as optional values.
    Bundle arguments = getArguments();
    if(arguments == null)
      throw new IllegalArgumentException("No arguments.");

    this.packageName = arguments.getString("package_name");
    this.releases.add((ReleaseInfo) arguments.getSerializable("release_info"));
    this.packageSignature = arguments.getString("package_signature");
    if(this.packageName == null) {
      throw new IllegalArgumentException("No package name specified.");
    }

    this.adapter = new ReleaseAdapter();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceIds.LayoutRes.fragment_package_releases_list, container, false);

    this.listView = findView(view, ResourceIds.IdRes.list);
    this.countView = findView(view, ResourceIds.IdRes.count);
    this.iconView = (ImageView) view.findViewById(ResourceIds.IdRes.icon);
    this.labelView = (TextView) view.findViewById(ResourceIds.IdRes.label);
    this.packageNameView = (TextView) view.findViewById(ResourceIds.IdRes.package_name);
    this.versionCodeView = (TextView) view.findViewById(ResourceIds.IdRes.version_code);
    this.firstPartyView = (TextView) view.findViewById(ResourceIds.IdRes.first_party);
    this.firstPartySettingsButton = (Button) view.findViewById(ResourceIds.IdRes.first_party_settings);
    Button load5MoreButton = (Button) view.findViewById(ResourceIds.IdRes.load_5_more);
    Button load20MoreButton = (Button) view.findViewById(ResourceIds.IdRes.load_20_more);
    Button refreshButton = (Button) view.findViewById(ResourceIds.IdRes.refresh);
    this.installModulesButton = (Button) view.findViewById(ResourceIds.IdRes.install_modules);

    // Each row and button gets a small helper class that holds this fragment and calls back into
    // its package-private methods.
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ItemClickListener(this));
    load5MoreButton.setOnClickListener(new LoadFiveListener(this));
    load20MoreButton.setOnClickListener(new LoadTwentyListener(this));
    refreshButton.setOnClickListener(new RefreshListener(this));
    firstPartySettingsButton.setOnClickListener(new SettingsClickListener(this));
    installModulesButton.setOnClickListener(new InstallModulesClickListener(this));

    return view;
  }

  /**
   * Every resume reloads the settings and package info, so changes made while another screen was
   * open appear on return.
   */
  @Override
  public void onResume() {
    super.onResume();
    scheduleLoad();
  }

  private void scheduleLoad() {
    this.listeningExecutor.get().execute(new LoadSettingsTask(this));
  }

  /**
   * Runs on the background executor, so the content resolver read happens here. RefreshTask is
   * posted to the UI executor only after that load finishes.
   */
  final void loadPackageSettings() {
    if(packageSignature != null) {
      Uri settingsUri = FirstPartySettingsUris.forPackage(packageName, packageSignature);
      this.firstPartySettings = FirstPartySettings.load(contentResolver.get(), settingsUri);
    }
    this.executor.get().execute(new RefreshTask(this));
  }

  @SuppressLint("StringFormatUse")
  final void bindPackageInfo() {
    // Reset first so that a NameNotFoundException, which is swallowed below, leaves the package
    // treated as not installed instead of keeping a stale lookup.
    this.packageInfo = null;
    try {
      this.packageInfo = packageManager.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch(PackageManager.NameNotFoundException e) {
    }
    if(packageInfo != null) {
      iconView.setVisibility(View.VISIBLE);
      iconView.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager.get()));
      labelView.setVisibility(View.VISIBLE);
      labelView.setText(packageInfo.applicationInfo.loadLabel(packageManager.get()));
      versionCodeView.setVisibility(View.VISIBLE);
      versionCodeView.setText(String.format("versionCode = %s \nversionName = %s", packageInfo.versionCode, packageInfo.versionName));
      // A non-null splitNames array means the installed package is split, so the install-modules
      // button is offered.
      if(packageInfo.splitNames != null) {
        installModulesButton.setVisibility(View.VISIBLE);
      } else {
        installModulesButton.setVisibility(View.GONE);
      }
      // Settings exist only when a signature was given and loadPackageSettings loaded them; the
      // three flags are shown as text.
      if(firstPartySettings != null) {
        boolean autoUpdate = firstPartySettings.isAutoUpdateEnabled();
        boolean notifyUpdates = firstPartySettings.isUpdateAvailableNotifEnabled();
        boolean managedInstalls = firstPartySettings.isUpdateInstalledNotifEnabled();
        firstPartyView.setTextColor(Color.BLACK);
        firstPartyView.setText("managed app;  update=" + autoUpdate + ", notif: updates=" + notifyUpdates + ", installed=" + managedInstalls);
        firstPartySettingsButton.setVisibility(View.VISIBLE);
      } else {
        firstPartySettingsButton.setVisibility(View.GONE);
      }
    } else {
      iconView.setVisibility(View.INVISIBLE);
      labelView.setVisibility(View.GONE);
      versionCodeView.setVisibility(View.GONE);
      firstPartyView.setTextColor(Color.RED);
      firstPartyView.setText("unmanaged app");
      firstPartySettingsButton.setVisibility(View.GONE);
      installModulesButton.setVisibility(View.GONE);
    }
    this.packageNameView.setText(packageName);
    // Reports the requested limit, not the list size; after a fetch, FetchCallback sets the actual
    // size instead.
    setStatus("total releases: " + limit);
    // Rows must be redrawn because their tint and installed text depend on packageInfo, which may
    // have just changed.
    adapter.notifyDataSetChanged();
  }

  /**
   * Callable from any thread: the text is wrapped in a TextUpdateTask and run on the UI executor
   * instead of being set here.
   */
  void setStatus(String status) {
    executor.get().execute(new TextUpdateTask(this, status));
  }

  /**
   * The limit is cumulative. From the initial 1, Load 5 makes it 6, Load 20 then makes it 26, and
   * Refresh passes 0 to query 26 again. Each fetch requests the whole list up to the limit, and
   * FetchCallback replaces the old list.
   */
  void loadMore(int num) {
    this.limit += num;
    setStatus("Fetching releases...");
    fetchReleases();
  }

  void openFirstPartySettings(String packageName, String packageSignature) {
    Intent main = FragmentHostActivity.createIntent(this.getContext(), FirstPartySettingsFragment.class);

    main.putExtra("package_name", packageName);
    main.putExtra("package_signature", packageSignature);

    IntentLaunchers.getInstance().getLauncher().launchActivity(main, this.getContext());
  }

  void openModules(String packageName) {
    Intent mainIntent = FragmentHostActivity.createIntent(getContext(), ModuleDetailFragment.class);
    mainIntent.putExtra("package_name", packageName);
    IntentLaunchers.getInstance().getLauncher().launchActivity(mainIntent, getContext());
  }

  /**
   * The chain names the fetch, binds it to this fragment, asks for the callback on the UI thread
   * and for cancellation on destroy, then passes the result to FetchCallback.
   */
  private void fetchReleases() {
    taskManager.get().forFuture(createFetchTask())
        .withName("fetch_releases")
        .boundTo(this)
        .onUiThread()
        .cancelOnDestroy()
        .start(new FetchCallback(this));
  }

  private ListenableFuture<List<ReleaseInfo>> createFetchTask() {
    return listeningExecutor.get().submit(new FetchReleasesTask(this));
  }

  /**
   * Adapter over the releases list without a copy of it, so getCount and getView show the list as
   * FetchCallback last set it once notifyDataSetChanged runs.
   */
  class ReleaseAdapter extends BaseAdapter {
    private ReleaseAdapter() {
    }

    @Override
    public Object getItem(int position) {
      return getRelease(position);
    }

    @Override
    public int getCount() {
      return releases.size();
    }

    public ReleaseInfo getRelease(int position) {
      return releases.get(position);
    }

    @SuppressLint("StringFormatUse")
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
      if(convertView == null)
        convertView = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.item_package_releases_list, container, false);

      ReleaseInfo release = releases.get(position);
      String installedText;
      // Rows are tinted by comparing the release's versionCode with the installed one. Higher
      // means an older build is installed (red), lower means a newer one is installed (blue), and
      // equal means this build is installed (green).
      if(packageInfo != null) {
        int color;
        if(release.versionCode > packageInfo.versionCode) {
          installedText = "older installed, " + packageInfo.versionCode;
          color = Color.RED;
        } else if (release.versionCode < packageInfo.versionCode) {
          installedText = "newer installed, " + packageInfo.versionCode;
          color = Color.BLUE;
        } else {
          installedText = "installed";
          color = Color.GREEN;
        }
        // Example: Color.RED is 0xFFFF0000. The mask gives 0x00FF0000, and setting alpha 0x33 (51
        // of 255, about 20%) gives 0x33FF0000.
        color &= 0x00FFFFFF; // drop the original alpha
        color |= 0x33000000; // 20% opacity
        convertView.setBackground(new ColorDrawable(color));
      } else {
        // A recycled row may still carry the tint of an earlier position, so its background is
        // reset to transparent.
        convertView.setBackground(new ColorDrawable(0));
        installedText = "not installed";
      }

      TextView versionName = (TextView)convertView.findViewById(ResourceIds.IdRes.version_name);
      TextView versionCode = (TextView)convertView.findViewById(ResourceIds.IdRes.version_code);

      versionName.setText(String.format("versionName = %s", release.versionName));
      versionCode.setText(String.format("versionCode = %s (%s)", release.versionCode, installedText));

      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
  }
}
