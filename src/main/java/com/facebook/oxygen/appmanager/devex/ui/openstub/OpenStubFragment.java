/*
 * Developer screen for picking a target package, an open stub method and a parameter bundle, then
 * calling that method and showing the reply and update state. onCreateView binds the views, starts
 * loading installed packages and pending update ids, builds the bundles and wires the listeners.
 * Selection changes go through invokeSelectedMethod, which either reveals the call button or
 * starts a background check task. Background work runs on the background executor, and every view
 * change is posted to the UI executor as a small task. While the screen is resumed, an update
 * listener follows the selected package and, during a download, attaches a listener that reports
 * progress.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.executors.serial.SerialListeningExecutorService;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class OpenStubFragment extends InjectableFragment {

  /**
   * Background executor for store lookups, provider calls and the installed-package query; its
   * submit returns the ListenableFuture that loadInstalledPackages wraps.
   */
  private final Provider<SerialListeningExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.serialExecutorService, OpenStubFragment.this);
  /**
   * Every task that touches views is posted here, whether it comes from background tasks or from
   * listener callbacks.
   */
  final Provider<ExecutorService> uiExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, OpenStubFragment.this);
  private final Provider<UpdateServiceClient> updateManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2, OpenStubFragment.this);
  final Provider<ContentResolver> contentResolver =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, OpenStubFragment.this);
  final Provider<UpdateInfoStore> updateInfoStore =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, this);
  final Provider<PackageManager> packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, OpenStubFragment.this);
  private final Provider<FluentCallbacks> fluentCallbacks =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, OpenStubFragment.this);

  private final UpdateListener updateInfoListener = new UpdateListener();

  private final DownloadChangeListener downloadListener = new DownloadChangeListener();

  /**
   * Download id that downloadListener was last added for, or -1 if none.
   */
  private volatile long listenedDownloadId = -1L;

  /**
   * Maps each listed package name to the update id placed in the id-based bundles.
   * initPackageSpinner seeds 0 for every name, so updateParams finds an entry before
   * LoadUpdatesTask or a check task stores a real id.
   */
  final Map<String, Long> updateIds = new HashMap<>();

  /**
   * Installed packages keyed by package name, replaced as a whole by PackageListCallback;
   * invokeSelectedMethod reads it to stop calls for packages already installed.
   */
  final Map<String, PackageInfo> installedPackages = new HashMap<>();

  private final Provider<FileDownloader> fileDownloader =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, OpenStubFragment.this);

  // UI controls.
  Spinner packageSpinner;
  Spinner methodSpinner;
  Spinner paramSpinner;
  TextView resultView;
  TextView stateView;
  Button callMethodButton;
  Button installButton;
  /**
   * An empty map until updateParams builds the eight named bundles; InstallCallTask reads its
   * "install_params" entry.
   */
  Map<String, Bundle> installParams = ImmutableMap.of();

  public OpenStubFragment() {}

  /**
   * Lets the tasks of this package post a state with the install and call buttons hidden.
   */
  static void showErrorIn(OpenStubFragment fragment, String state) {
    // These static bridges let the helper tasks reach the private show methods; each one only
    // posts a StatusUpdateTask to the UI executor.
    fragment.showError(state);
  }

  /**
   * Lets the tasks of this package post a state with the call button.
   */
  static void showProgressIn(OpenStubFragment fragment, String progress) {
    fragment.showProgress(progress);
  }

  /**
   * Lets the tasks of this package post a state with the install button.
   */
  static void showStatusIn(OpenStubFragment fragment, String state) {
    fragment.showStatus(state);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Added on resume and removed on pause, so update changes reach this screen only while it is
    // in the foreground.
    updateManager.get().addListener(updateInfoListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    updateManager.get().removeListener(updateInfoListener);
  }

  @Override
  public void onDestroy() {
    // The volatile field is read once so the check and the removal use the same id; the download
    // listener is kept until destroy rather than pause.
    final long downloadId = listenedDownloadId;
    if (downloadId != -1L) {
      fileDownloader.get().removeListener(downloadId, downloadListener);
      listenedDownloadId = -1L;
    }
    super.onDestroy();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework attaches the returned view itself.
    View rootView = inflater.inflate(
        ResourceIds.LayoutRes.fragment_openstub_api,
        container,
        false);

    callMethodButton = (Button) findView(rootView, ResourceIds.IdRes.call_method_button);
    packageSpinner = (Spinner) findView(rootView, ResourceIds.IdRes.package_name);
    methodSpinner = (Spinner) findView(rootView, ResourceIds.IdRes.method_name);
    paramSpinner = (Spinner) findView(rootView, ResourceIds.IdRes.method_params);

    resultView = (TextView) findView(rootView, ResourceIds.IdRes.result);
    stateView = (TextView) findView(rootView, ResourceIds.IdRes.state);
    installButton = (Button) findView(rootView, ResourceIds.IdRes.install);

    // Order matters: updateParams reads the package spinner's selected item, its updateIds entry
    // and the method spinner's position, so both spinners must have adapters and ids must be
    // seeded first.
    loadInstalledPackages();
    initPackageSpinner();
    initMethodSpinner();
    updateParams();

    initMethodListener();
    initPackageListener();

    callMethodButton.setOnClickListener(new CallButtonListener(OpenStubFragment.this));
    installButton.setOnClickListener(new InstallClickListener(OpenStubFragment.this));

    return rootView;
  }

  /**
   * Init package dropdown and load the pending update ids of the listed packages.
   */
  private void initPackageSpinner() {
    final String[] packageNames = new String[]{
        "com.facebook.katana",
        "com.facebook.lite",
        "com.facebook.mlite",
        "com.facebook.orca",
        "com.instagram.android"
    };
    packageSpinner.setAdapter(new ArrayAdapter<>(getContext(),
        android.R.layout.simple_spinner_item, packageNames));
    // Seeded with 0 synchronously so updateParams, called right after in onCreateView, can unbox
    // every entry; LoadUpdatesTask later replaces 0 with a live update id.
    for (String packageName : packageNames) {
      updateIds.put(packageName, 0L);
    }
    backgroundExecutor.get().execute(new LoadUpdatesTask(OpenStubFragment.this, packageNames));
  }

  /**
   * Init method dropdown.
   */
  private void initMethodSpinner() {
    final String[] methodNames = new String[]{
        "invalid_method_name",
        "should_show_early_tos",
        "get_release_info",
        "start_flow_from_download",
        "start_flow_with_local_apk",
        "install",
        "cancel",
        "get_update_state",
    };
    methodSpinner.setAdapter(new ArrayAdapter<>(getContext(),
        android.R.layout.simple_spinner_item, methodNames));
  }

  /**
   * Update call params by bundling all possible parameters needed to call an method.
   */
  final void updateParams() {
    // Rebuilds all eight bundles from the selected package and its updateIds entry, then replaces
    // the params spinner. For example, with package P whose stored id is 42, the install, cancel
    // and get_update_state bundles each carry update_id 42, and start_flow_from_download_params
    // carries 42 with package_name P. It resets a spinner adapter, so it has to run on the UI
    // thread; background tasks reach it through ReleaseInfoRefreshTask and RefreshStateTask.
    final Bundle empty = new Bundle();

    final Bundle should_show_early_tos_params = new Bundle();
    should_show_early_tos_params.putString("package_name", packageSpinner.getSelectedItem().toString());

    final Bundle get_release_info_params = new Bundle();
    get_release_info_params.putString("package_name", packageSpinner.getSelectedItem().toString());
    get_release_info_params.putBoolean("force_fetch", true);

    final Bundle start_flow_from_download_params = new Bundle();
    start_flow_from_download_params.putString("package_name", packageSpinner.getSelectedItem().toString());
    start_flow_from_download_params.putBoolean("allow_download_over_metered_network",true);
    start_flow_from_download_params.putLong("update_id", updateIds.get(packageSpinner.getSelectedItem().toString()));

    final Bundle start_flow_with_local_apk_params = new Bundle();
    start_flow_with_local_apk_params.putString("package_name", packageSpinner.getSelectedItem().toString());
    start_flow_with_local_apk_params.putString("apk_file_name", "local");

    final Bundle install_params = new Bundle();
    install_params.putLong("update_id", updateIds.get(packageSpinner.getSelectedItem().toString()));

    final Bundle cancel_params = new Bundle();
    cancel_params.putLong("update_id", updateIds.get(packageSpinner.getSelectedItem().toString()));

    final Bundle get_update_state_params = new Bundle();
    get_update_state_params.putLong("update_id", updateIds.get(packageSpinner.getSelectedItem().toString()));

    // ImmutableMap keeps insertion order, so the spinner lists the bundles in the same order as
    // methodNames and index n pairs method n with its bundle.
    installParams = new ImmutableMap.Builder<String, Bundle>()
        .put("empty_bundle", empty)
        .put("should_show_early_tos_params", should_show_early_tos_params)
        .put("get_release_info_params", get_release_info_params)
        .put("start_flow_from_download_params", start_flow_from_download_params)
        .put("start_flow_with_local_apk_params", start_flow_with_local_apk_params)
        .put("install_params", install_params)
        .put("cancel_params", cancel_params)
        .put("get_update_state_params", get_update_state_params)
        .build();

    paramSpinner.setAdapter(new ArrayAdapter<>(getContext(),
        android.R.layout.simple_spinner_item, installParams.keySet().toArray()));

    // Realigns the params selection with the selected method's position after the adapter has been
    // replaced.
    paramSpinner.setSelection(methodSpinner.getSelectedItemPosition());
  }

  /**
   * Init package dropdown listener.
   */
  private void initPackageListener() {
    packageSpinner.setOnItemSelectedListener(new PackageSelectedListener(OpenStubFragment.this));
  }

  /**
   * Init method dropdown listener.
   */
  private void initMethodListener() {
    methodSpinner.setOnItemSelectedListener(new MethodSelectedListener(OpenStubFragment.this));
  }

  /**
   * Invoke logic based on selected method.
   */
  final void invokeSelectedMethod() {
    // A package present with a versionCode other than 1 counts as already installed and stops here
    // with an error; a package that is absent, or present with versionCode 1, goes on to the
    // switch.
    if (installedPackages.containsKey(packageSpinner.getSelectedItem().toString())) {
      if (installedPackages.get(packageSpinner.getSelectedItem().toString()).versionCode != 1) {
        showError(StringUtils.format("%s already installed", packageSpinner.getSelectedItem().toString()));
        return;
      }
    }
    // Six methods only need fresh bundles and a visible call button; the release info and download
    // flows first run a background check that decides which buttons to show.
    switch (methodSpinner.getSelectedItem().toString()) {
      case "invalid_method_name":
      case "should_show_early_tos":
      case "install":
      case "cancel":
      case "get_update_state":
      case "start_flow_with_local_apk":
        updateParams();
        callMethodButton.setVisibility(View.VISIBLE);
        break;
      case "get_release_info":
        fetchReleaseInfo();
        break;
      case "start_flow_from_download":
        startFlowFromDownload();
        break;
      default:
        // Do nothing
    }
  }

  /**
   * Kick off get release info flow
   */
  private void fetchReleaseInfo() {
    backgroundExecutor.get().execute(new GetReleaseInfoTask(OpenStubFragment.this));
  }

  /**
   * Kick off start download flow
   */
  private void startFlowFromDownload() {
    backgroundExecutor.get().execute(new StartDownloadCheckTask(OpenStubFragment.this));
  }

  /**
   * Hide views when selecting new options.
   */
  final void hideResults() {
    // The call button is left as it is here; invokeSelectedMethod and the status methods set it
    // afterwards.
    resultView.setVisibility(View.GONE);
    stateView.setVisibility(View.GONE);
    installButton.setVisibility(View.GONE);
  }

  /**
   * Shows a state with the install and call buttons hidden.
   */
  private void showError(String state) {
    // The three show variants differ only in which of the install and call buttons they reveal;
    // the state text is always made visible.
    postStatus(state, View.VISIBLE, View.GONE, View.GONE);
  }

  /**
   * Shows a state with the install button.
   */
  private void showStatus(String state) {
    postStatus(state, View.VISIBLE, View.VISIBLE, View.GONE);
  }

  /**
   * Shows a state with the call button.
   */
  private void showProgress(String progress) {
    postStatus(progress, View.VISIBLE, View.GONE, View.VISIBLE);
  }

  /**
   * Shows and hides all the necessary views.
   */
  private void postStatus(String state, int stateVisibility, int installVisibility, int callVisibility) {
    // Posting through the UI executor lets background tasks call the show methods; the task sets
    // the text and all three visibilities in one step.
    uiExecutor.get().execute(new StatusUpdateTask(OpenStubFragment.this, state, stateVisibility,
        installVisibility, callVisibility));
  }

  /**
   * Runs the selected method call in the background.
   */
  final void onCallClicked() {
    backgroundExecutor.get().execute(new CallMethodTask(OpenStubFragment.this));
  }

  /**
   * Runs the install call in the background.
   */
  final void onInstallClicked() {
    backgroundExecutor.get().execute(new InstallCallTask(OpenStubFragment.this));
  }

  /**
   * Shows the state of the given update.
   */
  private void onUpdateInfoChanged(UpdateInfo updateInfo) {
    uiExecutor.get().execute(new UpdateLogTask(OpenStubFragment.this, updateInfo));
  }

  /**
   * Listener for repeated download progress updates.
   */
  class DownloadChangeListener implements com.facebook.oxygen.appmanager.download.DownloadProgressListener {
    final OpenStubFragment fragment = OpenStubFragment.this;

    @Override
    public void onChanged(long downloadId) {
      // Absent download info ends the callback without posting; progress is posted only while
      // "start_flow_from_download" is the selected method.
      final Optional<DownloadInfo> downloadInfo = fileDownloader.get().getDownloadInfo(downloadId);
      if (!downloadInfo.isPresent()) {
        return;
      }
      if (methodSpinner.getSelectedItem().toString().equals("start_flow_from_download")) {
        uiExecutor.get().execute(new DownloadProgressTask(DownloadChangeListener.this, downloadInfo));
      }
    }
  }

  /**
   * Update listener to keep update state information up-to-date.
   */
  class UpdateListener implements UpdateInfoListener {
    final OpenStubFragment fragment = OpenStubFragment.this;

    @Override
    public void onChanged(
        UpdateInfo updateInfo,
        Set<String> changedFields) {
      // Changes for any package other than the selected one are ignored.
      if (!updateInfo.getPackageName().equals(packageSpinner.getSelectedItem().toString())) {
        return;
      }
      final String currentMethodName = methodSpinner.getSelectedItem().toString();
      // When an update turns QUEUED_INSTALL during one of the two start-flow methods, its id is
      // stored for the id bundles and UpdateReadyTask runs on the UI executor. Any other change is
      // shown as "package (id) -> state" by UpdateLogTask.
      if (updateInfo.getState() == UpdateInfoContract.UpdateState.QUEUED_INSTALL &&
          (currentMethodName.equals("start_flow_from_download") || currentMethodName.equals("start_flow_with_local_apk"))) {
        updateIds.put(updateInfo.getPackageName(), updateInfo.getUpdateId());
        uiExecutor.get().execute(new UpdateReadyTask(UpdateListener.this, updateInfo));
      } else {
        onUpdateInfoChanged(updateInfo);
      }
      // On SUCCESS the installed-package map is reloaded, so invokeSelectedMethod sees the newly
      // installed version.
      if (updateInfo.getState() == UpdateInfoContract.UpdateState.SUCCESS) {
        loadInstalledPackages();
      }
      // -1 is the fallback when the snapshot holds no download id; in the DOWNLOADING state with
      // no id, the method returns before touching any listener.
      final long downloadId = updateInfo.getSnapshot().getDownloadId(-1L);
      if (updateInfo.getState() == UpdateInfoContract.UpdateState.DOWNLOADING) {
        if (downloadId == -1L) {
          return;
        }
        fileDownloader.get().addListener(
            downloadId,
            downloadListener);
        // Remembered so onDestroy can remove the listener; only the latest id is kept.
        listenedDownloadId = downloadId;
      } else {
        // Any state other than DOWNLOADING removes the listener for the snapshot's id, which is -1
        // when none is recorded.
        fileDownloader.get().removeListener(
            downloadId,
            downloadListener);
      }
    }

    @Override
    public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo updateModuleInfo, Set<String> set) {

    }

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {

    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {

    }
  }

  private void loadInstalledPackages() {
    // The package list future runs on the background executor, and the callback is delivered on
    // the UI thread with this fragment as owner, so PackageListCallback fills installedPackages
    // there.
    fluentCallbacks.get().createBuilder(buildPackageListFuture())
        .withName("get_installed_packages")
        .withOwner(OpenStubFragment.this)
        .onUiThread()
        .build()
        .addCallback(new PackageListCallback(OpenStubFragment.this));
  }

  private ListenableFuture<List<PackageInfo>> buildPackageListFuture() {
    return backgroundExecutor.get().submit(new InstalledPackagesCallable(OpenStubFragment.this));
  }
}
