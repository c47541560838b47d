/*
 * Shows one installed package's header, its installed splits and the modules its latest release
 * offers, and lets the user install or delete them. onCreate reads the package name from the
 * arguments, and onCreateView then loads the PackageInfo, fills the header and starts a background
 * release fetch whose callback feeds setReleases. ModulesAdapter.updateEntries merges installed
 * splits with offered module names and posts the list refresh and button visibility to the UI
 * executor. While resumed, package-change and update-state listeners rebuild the list or show
 * progress; packageInfo and moduleNames are the shared state all these paths read.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListenerDispatcher;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Fragment to inspect and perform management operations on installed modules
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModuleDetailFragment extends InjectableFragment {
  static final String TAG = "f";
  TextView statusView;
  /**
   * Set once in onCreate from the package_name argument and non-null after it.
   */
  String packageName;
  /**
   * Null when the package lookup fails; read by the adapter, the click listeners and the
   * background fetch task.
   */
  PackageInfo packageInfo;
  /**
   * Module names of the latest fetched release; empty until a fetch returns a release.
   */
  ImmutableList<String> moduleNames = ImmutableList.of();
  final ModulesAdapter adapter = new ModulesAdapter();
  /**
   * Visible only when some offered module is not installed; hidden together with deleteAllButton
   * when updateEntries gets a null PackageInfo.
   */
  Button installAllButton;
  Button deleteAllButton;

  private final Provider<DeltaPackageListenerDispatcher> packageMonitorProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.deltaPackageListenerDispatcher
  );

  /**
   * Runs the adapter's list refresh and the status text changes, which are posted here rather than
   * set directly from listener callbacks.
   */
  private final Provider<ExecutorService> executorProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.UI_EXECUTOR, this
  );

  private final Provider<FluentCallbacks> callbackProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this
  );

  /**
   * Runs ReleasesFetchTask so the release query stays off the thread building the view.
   */
  private final Provider<ListeningExecutorService> listeningExecutorProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this
  );

  final Provider<PackageManager> packageManagerProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.PACKAGE_MANAGER, this
  );

  final Provider<ReleaseProtocolClient> releaseFetcherProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this
  );

  final Provider<UpdateServiceClient> modulesManagerProvider = InjectorRegistry.getProvider(
      com.facebook.bindings.BindingIds.BindingKeys.UPDATE_MANAGER_ID
  );

  private final UpdateStateListener updateListener = new UpdateStateListener();
  private final PackageChangeListener packageListener = new PackageChangeListener();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // A missing argument bundle or package_name fails here, before any view is built.
    if (args == null) {
      throw new IllegalArgumentException("No arguments.");
    }

    final String packageName = args.getString("package_name");
    if (packageName == null) {
      throw new IllegalArgumentException("No package name specified.");
    }

    this.packageName = packageName;
  }

  @SuppressLint("StringFormatUse")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_modules, container, false);
    statusView = view.findViewById(R.id.status);
    ImageView icon = view.findViewById(R.id.icon);
    TextView label = view.findViewById(R.id.label);
    TextView installedView = view.findViewById(R.id.installed);
    TextView packageNameView = view.findViewById(R.id.package_name);
    TextView versionCode = view.findViewById(R.id.version_code);
    ListView listView = view.findViewById(R.id.modules_list);
    Button refreshButton = view.findViewById(R.id.refresh);
    installAllButton = view.findViewById(R.id.install_all);
    deleteAllButton = view.findViewById(R.id.delete_all);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ModuleItemClickListener(this));

    // NameNotFoundException leaves packageInfo as it was; a null value skips the header, the list
    // fill and the button listeners below.
    try {
      packageInfo = packageManagerProvider.get().getPackageInfo(
          packageName,
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      //Cool, we handle null package information below
    }

    if (packageInfo != null) {
      // statusView is already bound above; moduleNames is still empty here, so available equals
      // installed until the fetch completes.
      updateCounts();

      Drawable packageIcon = packageInfo.
          applicationInfo.
          loadIcon(packageManagerProvider.get());
      icon.setImageDrawable(packageIcon);
      label.setText(packageInfo.applicationInfo.loadLabel(packageManagerProvider.get()));
      packageNameView.setText(packageName);
      versionCode.setText(String.format(
          "versionCode = %s \nversionName = %s",
          packageInfo.versionCode,
          packageInfo.versionName
      ));
      installedView.setText("INSTALLED");

      this.adapter.updateEntries(packageInfo, moduleNames);
      deleteAllButton.setOnClickListener(new DeleteAllClickListener(this));
      installAllButton.setOnClickListener(new InstallAllClickListener(this));
    }

    // Refresh and the initial fetch are wired even without packageInfo; the fetch task then yields
    // an empty list.
    refreshButton.setOnClickListener(new ModuleDetailRefreshClickListener(this));
    fetchModules();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered here and removed in onPause, so both listeners are active only while the fragment
    // is resumed.
    packageMonitorProvider.get().addListener(packageListener);
    modulesManagerProvider.get().addListener(updateListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    packageMonitorProvider.get().removeListener(packageListener);
    modulesManagerProvider.get().removeListener(updateListener);
  }

  final void updateCounts() {
    int installed = 0;
    int available;

    if (packageInfo != null && packageInfo.splitNames != null) {
      installed = packageInfo.splitNames.length;
    }

    // Available is never below installed: 3 installed splits and a release listing 2 modules reads
    // 3, while 2 installed and 5 listed reads 5.
    available = Math.max(installed, moduleNames.size());

    statusView.setText(StringUtils.format("Installed modules: %d\nAvailable modules: %d",
        installed,
        available
    ));

  }

  void setReleases(List<ReleaseInfo> releases) {
    // Reset first so an empty release list clears names from an earlier fetch.
    moduleNames = ImmutableList.of();
    if (!releases.isEmpty()) {
      // Only the first release is used, matching the query's limit of one.
      ImmutableList<ReleaseModuleInfo> modules = releases.get(0).modules;
      DebugLogger.debug(TAG, "Fetched modules: %s", modules);
      moduleNames = ImmutableList.copyOf(Lists.transform(modules, new ModuleNameFunction(this)));
    }

    adapter.updateEntries(packageInfo, moduleNames);
    updateCounts();
  }

  final void fetchModules() {
    // The background future from buildFetchTask is wrapped by FluentCallbacks under the name
    // fetch_modules with this fragment as owner, and ReleasesFetchCallback receives its result.
    callbackProvider.get().forFuture(buildFetchTask()).withName("fetch_modules").withOwner(this).build().start()
        .addCallback(new ReleasesFetchCallback(this));
  }

  @SuppressLint({"StringFormatUse", "BadMethodUse-java.lang.String.charAt"})
  public String formatSize(long size) {
    // Sizes use powers of 1000: 999 gives 999 B, 1500 gives exp 1 and 1.5 kB, 2500000 gives exp 2
    // and 2.5 MB.
    if (size < 1000L) {
      return size + " B";
    }
    int exp = (int) (Math.log(size) / Math.log(1000));
    String pre = ("kMGTPE").charAt(exp - 1) + "";
    return StringUtils.format("%.1f %sB", ((double) size) / Math.pow(1000, exp), pre);
  }

  private ListenableFuture<List<ReleaseInfo>> buildFetchTask() {
    return listeningExecutorProvider.get().submit(new ReleasesFetchTask(this));
  }

  /**
   * List rows backed by entries, which updateEntries rebuilds; item ids are simply positions.
   */
  class ModulesAdapter extends BaseAdapter {
    private final List<ModuleEntry> entries = new ArrayList<>();

    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public Object getItem(int position) {
      return getModuleName(position);
    }

    public String getModuleName(int position) {
      return entries.get(position).name;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @SuppressLint({"StringFormatUse", "BadMethodUse-android.view.View.setBackgroundColor"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused; each text field and the background are rewritten below so
      // nothing carries over from a previous row.
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.item_modules_list, parent, false);
      }

      TextView moduleName = convertView.findViewById(R.id.module_name);
      TextView revisionCodeView = convertView.findViewById(R.id.revision_code);
      TextView sizeView = convertView.findViewById(R.id.size);

      ModuleEntry entry = entries.get(position);
      moduleName.setText(entry.name);

      if (entry.installed) {
        revisionCodeView.setText(StringUtils.format("revision code: %d", entry.revisionCode));
        // Size comes from the split file on disk; File.length returns 0 for an empty path, so an
        // entry built after an index mismatch shows 0 B.
        long size = new File(entry.path).length();
        sizeView.setText(StringUtils.format("size: %s", formatSize(size)));
        convertView.setBackgroundColor(Color.parseColor("#CCFFCC"));
      } else {
        revisionCodeView.setText("");
        sizeView.setText("");
        convertView.setBackgroundColor(Color.parseColor("#FFD7CD"));
      }

      return convertView;
    }

    /**
     * Rebuilds entries from installed splits plus offered names not yet installed, sorts them,
     * then posts the list refresh and button visibility to the UI executor. Entries are filled
     * only when splitNames, revision codes and split paths are all non-null, so a package with no
     * splits gets an empty list.
     */
    public void updateEntries(final PackageInfo info, List<String> downloadableModules) {
      this.entries.clear();

      Set<String> toInstall = new HashSet<>();
      if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        String[] installed = info.splitNames;
        // Before LOLLIPOP_MR1 splitRevisionCodes is not read and every installed split gets
        // revision code 0.
        int[] revisionCodes =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ?
                info.splitRevisionCodes :
                new int[installed == null ? 0 : installed.length];

        String[] paths = info.applicationInfo.splitPublicSourceDirs;

        if (installed != null && revisionCodes != null && paths != null) {
          for (int i = 0; i < installed.length; i++) {
            // If revision codes or paths are shorter than splitNames, the array index throws and
            // the split is still listed as installed with revision -1 and an empty path.
            try {
              this.entries.add(new ModuleEntry(installed[i], revisionCodes[i], paths[i], true));
            } catch (IndexOutOfBoundsException e) {
              this.entries.add(new ModuleEntry(installed[i], -1, "", true));
            }
          }

          // Example: offered {a, b, c} with splits {a} adds b and c as not installed; whether this
          // set is empty also decides the install-all button below.
          toInstall.addAll(Sets.difference(Sets.newHashSet(downloadableModules), Sets.newHashSet(installed)));
          for (String name : toInstall) {
            this.entries.add(new ModuleEntry(name, -1, "", false));
          }

          // Installed entries come first, then each group in name order.
          Collections.sort(this.entries, new ModuleEntryComparator());
        }
      }

      // View changes go through the UI executor so updateEntries can be called from the package
      // and update listeners as well as from onCreateView.
      executorProvider.get().execute(new Runnable() {
        @Override
        public void run() {
          ModulesAdapter.this.notifyDataSetChanged();
          // A null info, as passed after a successful delete flow, hides both actions.
          if (info == null) {
            deleteAllButton.setVisibility(View.GONE);
            installAllButton.setVisibility(View.GONE);
          } else {
            deleteAllButton.setVisibility(
                info.splitNames != null && info.splitNames.length != 0 ?
                    View.VISIBLE :
                    View.GONE);
            // toInstall is filled only inside the branch above, so it stays empty and hides
            // install-all whenever the split arrays were missing.
            installAllButton.setVisibility(!toInstall.isEmpty() ?
                View.VISIBLE :
                View.GONE);
          }
        }
      });
    }
  }

  private static class ModuleEntry {
    private final String name;
    private final int revisionCode;
    private final String path;
    private final boolean installed;

    private ModuleEntry(String name, int revisionCode, String path, boolean installed) {
      this.name = name;
      this.revisionCode = revisionCode;
      this.path = path;
      this.installed = installed;
    }
  }

  /**
   * Raw Comparator that casts both arguments to ModuleEntry; used only on the adapter's entry
   * list.
   */
  private static class ModuleEntryComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return compareEntries((ModuleEntry) o1, (ModuleEntry) o2);
    }

    public int compareEntries(ModuleEntry lhs, ModuleEntry rhs) {
      // Example: installed b and uninstalled a sort as b, a; two installed entries a and b sort by
      // name as a, b.
      if (lhs.installed && !rhs.installed) {
        return -1;
      } else if (!lhs.installed && rhs.installed) {
        return 1;
      } else {
        return lhs.name.compareTo(rhs.name);
      }
    }
  }

  /**
   * Shows update-state transitions in the status line and clears the list when a delete flow
   * succeeds; creation, deletion and per-module changes are ignored.
   */
  class UpdateStateListener implements UpdateInfoListener {

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {

    }

    @Override
    public void onChanged(
        final UpdateInfo updateInfo,
        final Set<String> set) {
      // Only changes that include the state field update the status; the text reads as the flow,
      // all modules, an arrow, then the flow and new state.
      if (set.contains("state")) {
        final String text = StringUtils.format(
            "%s %s -> %s %s",
            updateInfo.getFlow(),
            "all modules",
            updateInfo.getFlow(),
            updateInfo.getState()
        );
        executorProvider.get().execute(new Runnable() {
          @Override
          public void run() {
            statusView.setText(text);
          }
        });

        // Only a final SUCCESS reacts, and only for DELETE: it clears the entries and hides both
        // buttons through a null PackageInfo, while other flows leave the list as is.
        if (updateInfo.getState().isFinal()
            &&
            updateInfo.getState().equals(UpdateInfoContract.UpdateState.SUCCESS)) {
          switch (updateInfo.getFlow()) {
            case DELETE:
              adapter.updateEntries(null, new ArrayList<String>());
              break;
          }
        }
      }
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {

    }

    @Override
    public void onModuleChanged(
        UpdateInfo updateInfo,
        UpdateModuleInfo updateModuleInfo,
        Set<String> set) {

    }
  }

  /**
   * Re-reads the PackageInfo on every package change notification, ignoring which package changed,
   * and rebuilds the list from it.
   */
  private class PackageChangeListener implements DeltaPackageListener {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onPackageChanged(
        String s) {
      try {
        packageInfo = packageManagerProvider.get().getPackageInfo(
            packageName,
            PackageManager.GET_SIGNATURES
        );
      } catch (PackageManager.NameNotFoundException e) {
        // Reset to null so the adapter hides both actions for a package that is gone instead of
        // keeping the previous splits.
        packageInfo = null;
        // Cool, we handle null package information below
      }

      adapter.updateEntries(packageInfo, moduleNames);
    }
  }

}
