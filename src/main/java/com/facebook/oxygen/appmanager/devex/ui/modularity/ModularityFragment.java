/*
 * Provides a developer screen that calls the module install and delete API for a chosen package
 * and shows session changes. Creating the view wires the spinners and buttons to small listener
 * classes; choosing a package loads its PackageInfo and fetches the modules of its latest release
 * in the background, which the user then picks from in a dialog. Method calls run on the
 * background executor and their results, like other background updates, are posted through the UI
 * executor. Session ids returned by calls gather in a set that feeds the session id spinner, and
 * the module state listener is registered only while tracking is on.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.modules.api.ModulesApiKillSwitch;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.sdk.app.appmanager.modules.client.ModeCallbackAdapter;
import com.facebook.oxygen.sdk.app.appmanager.modules.client.ModuleSessionListener;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSession;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

@SuppressLint({"SyntheticAccessor", "SetTextI18n"})
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModularityFragment extends InjectableFragment {

  static final Class<?> TAG = ModularityFragment.class;

  // Packages listed in the package spinner, in this order.
  private static final List<String> DEFAULT_PACKAGES =
      Lists.newArrayList(
          "com.facebook.katana",
          "com.facebook.samples.voltron");

  // Fixed session id placed in the URI that the ping button notifies.
  final long defaultSessionId = 123456789L;

  // Background executor for method calls and the release fetch.
  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  // UI executor; view changes made from background work are posted through it.
  final Provider<ExecutorService> executor =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.UI_EXECUTOR, this);
  final Provider<ContentResolver> contentResolver =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.CONTENT_RESOLVER, this);
  // Receives the newly chosen caller package each time the package spinner selection changes.
  final Provider<ModulesApiKillSwitch> moduleApi =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.MODULES_API_KILL_SWITCH);
  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  final Provider<ReleaseProtocolClient> releaseProtocol =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, this);
  private final Provider<FluentCallbacks> callbackFactory =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);

  final Provider<ModeCallbackAdapter> moduleManager =
          InjectorRegistry.getLazy(
                  BindingIds.BindingKeys.MODULE_MANAGER_ID, this);

  // Set by loadPackageInfo; FetchReleasesCallable returns an empty list while it is null.
  PackageInfo packageInfo = null;
  // Names of the latest release's modules; dialog positions in the chooser index into this list,
  // and it stays empty until a fetch returns at least one release.
  ImmutableList<String> availableModules = ImmutableList.of();
  // Names ticked in the chooser; cleared on each package load and each fetch result, and copied
  // into install and delete calls.
  final Set<String> selectedModules = new HashSet<>();
  // Collects every session id seen so the spinner keeps earlier ones; adding an id already present
  // changes nothing.
  private final Set<Long> sessionIds = new HashSet<>();

  ModuleStateListener moduleStateListener;
  TextView resultView;
  TextView changeListenerResultView;
  Spinner methodNameSpinner;
  Spinner sessionIdSpinner;
  TextView selectedModuleNamesView;
  Button toggleButton;
  // True while moduleStateListener is registered; flipped by TrackingToggleListener and read in
  // onStop.
  boolean tracking = false;

  private Spinner packageNameSpinner;
  private LinearLayout moduleNamesGroup;
  private LinearLayout sessionIdGroup;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here so TrackingToggleListener has an object to lock on and register, and onStop has
    // one to unregister.
    moduleStateListener = new ModuleStateListener(moduleManager.get());
  }

  @Override
  public void onStop() {
    super.onStop();
    if (tracking) {
      moduleManager.get().unregisterListener(moduleStateListener);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(ResourceIds.LayoutRes.fragment_modularity_api, container, false);
    Button methodCallButton =
        (Button) findView(view, ResourceIds.IdRes.method_call_button);
    Button pingButton = (Button) findView(view, ResourceIds.IdRes.ping_button);
    toggleButton = (Button) findView(view, ResourceIds.IdRes.togger_listener_button);
    moduleNamesGroup = (LinearLayout) findView(view, ResourceIds.IdRes.module_names_ui_group);
    sessionIdGroup = (LinearLayout) findView(view, ResourceIds.IdRes.session_id_ui_group);
    packageNameSpinner = (Spinner) findView(view, ResourceIds.IdRes.package_name_input);
    methodNameSpinner = (Spinner) findView(view, ResourceIds.IdRes.method_name_input);
    selectedModuleNamesView = (TextView) findView(view, ResourceIds.IdRes.selected_module_names);
    sessionIdSpinner = (Spinner) findView(view, ResourceIds.IdRes.session_id_input);
    resultView = (TextView) findView(view, ResourceIds.IdRes.result);
    changeListenerResultView = (TextView) findView(view, ResourceIds.IdRes.change_listener_result);

    // Scrolling lets long results and session updates be read inside the text views.
    resultView.setMovementMethod(new ScrollingMovementMethod());
    changeListenerResultView.setMovementMethod(new ScrollingMovementMethod());

    // setupPackageSpinner must run before loadPackageInfo; without an adapter
    // getSelectedPackageName finds no selection and returns an empty name.
    setupPackageSpinner();
    loadPackageInfo();
    setupMethodSpinner(methodNameSpinner);

    pingButton.setOnClickListener(
        new NotifyChangeClickListener(this));
    methodCallButton.setOnClickListener(new RunMethodClickListener(this));
    toggleButton.setOnClickListener(new TrackingToggleListener(this));
    selectedModuleNamesView.setOnClickListener(new ShowChooserClickListener(this));

    return view;
  }

  // Resets the module selection, looks up the selected package and, if it is installed, starts the
  // background module fetch. The names view stays disabled until onReleasesFetched decides whether
  // modules can be chosen.
  final void loadPackageInfo() {
    selectedModules.clear();
    selectedModuleNamesView.setEnabled(false);
    selectedModuleNamesView.setText("fetching modules...");

    try {
      packageInfo = packageManager.get().getPackageInfo(getSelectedPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      selectedModuleNamesView.setText("package not installed");
      return;
    }

    fetchModules();
  }

  // Only queues the call; MethodCallRunnable reads the chosen method and inputs on the background
  // thread and posts the result back.
  final void runSelectedMethod() {
    listeningExecutor
        .get()
        .execute(
            new MethodCallRunnable(this));
  }

  // This array sets the spinner order, and MethodCallRunnable and MethodSpinnerListener switch on
  // these exact strings.
  private void setupMethodSpinner(Spinner spinner) {
    String[] methodNames =
        new String[] {
          "install",
          "delete",
          "cancel",
          "get_module_session_state",
          "get_all_module_session_states",
          "get_module_files",
        };
    ArrayAdapter<CharSequence> adapter =
        new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item,
            methodNames);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(
        new MethodSpinnerListener(this));
  }

  private void setupPackageSpinner() {
    ArrayAdapter<Object> adapter =
        new ArrayAdapter<>(
            requireContext(), android.R.layout.simple_spinner_item, DEFAULT_PACKAGES.toArray());
    packageNameSpinner.setAdapter(adapter);
    packageNameSpinner.setOnItemSelectedListener(
        new PackageSpinnerListener(this));
  }

  // Casts the state to its flow-specific type so the result text shows install or delete details;
  // any flow other than INSTALL is treated as delete.
  final Object getModuleSessionState() throws RemoteException {
    ModuleSessionState state = moduleManager.get().getModuleSessionState(getSelectedSessionId());
    return (state.getFlow() == ModuleSessionState.Flow.INSTALL)
        ? ModuleSessionState.asInstallState(state)
        : ModuleSessionState.asDeleteState(state);
  }

  // Besides returning every session state, records their ids so the session spinner lists them.
  final List<ModuleSessionState> listModuleSessions() throws RemoteException {
    List<ModuleSessionState> sessions = moduleManager.get().getAllModuleSessionStates();
    List<Long> sessionIds =
        Lists.transform(sessions, new SessionIdFunction(this));
    // The array becomes the varargs of updateSessionIds; an empty list adds nothing but still
    // rebuilds the spinner.
    updateSessionIds(sessionIds.toArray(new Long[] {}));
    return sessions;
  }

  // Lists each file of an install session with its size, one per line, such as "base = 1.50kb" for
  // a 1536-byte file.
  final String getModuleFilesSummary() throws RemoteException {
    long sessionId = getSelectedSessionId();
    ModuleSessionState session = moduleManager.get().getModuleSessionState(sessionId);
    ModuleInstallSessionState state = ModuleSessionState.asInstallState(session);
    List<ModuleSession> files = state.getFiles();
    // A null file list is reported as an exception naming the session status, which
    // MethodCallRunnable then shows as a failed call.
    if (files == null) {
      throw new IllegalArgumentException(
          StringUtils.format(
              "Session status is not DOWNLOADED (status=%s)", state.getStatus().name()));
    }
    StringBuilder builder = new StringBuilder();
    for (ModuleSession file : files) {
      ParcelFileDescriptor fd =
          moduleManager.get().openModuleFile(file.getFileId());
      try {
        builder.append(file.getName());
        builder.append(" = ");
        builder.append(formatSize(fd.getStatSize()));
        builder.append("\n");
      } finally {
        try {
          fd.close();
        } catch (IOException e) {
          // No op.
        }
      }
    }

    return builder.toString();
  }

  // Returns an empty string when the spinner has no selected item, since getSelectedItem then
  // gives null.
  final String getSelectedPackageName() {
    try {
      return packageNameSpinner.getSelectedItem().toString();
    } catch (NullPointerException | NumberFormatException e) {
      // No op.
      return "";
    }
  }

  // Returns -1 when the spinner is empty or its item does not parse as a long, so the API call
  // receives -1 instead of this method throwing.
  final long getSelectedSessionId() {
    try {
      return Long.parseLong(sessionIdSpinner.getSelectedItem().toString());
    } catch (NullPointerException | NumberFormatException e) {
      // No op.
      return -1;
    }
  }

  final List<String> getSelectedModuleNames() {
    return Lists.newArrayList(selectedModules);
  }

  // Merges the new ids into the set, sorts a copy with DescendingLongComparator and posts an
  // adapter rebuild to the UI executor. The context is read here, and requireContext throws if the
  // fragment is no longer attached.
  void updateSessionIds(Long... ids) {
    sessionIds.addAll(Arrays.asList(ids));
    Context context = requireContext();
    List<Long> sessions = new ArrayList<>(sessionIds);
    Collections.sort(sessions, new DescendingLongComparator(this));

    executor
        .get()
        .execute(
            new SessionIdsAdapterRunnable(this, context, sessions));
  }

  // GONE rather than INVISIBLE, so a hidden group takes no space in the layout.
  void setModuleNamesVisible(boolean visible) {
    moduleNamesGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  void setSessionIdVisible(boolean visible) {
    sessionIdGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  // Posts the label change through the UI executor rather than setting it directly.
  void setToggleText(String text) {
    executor
        .get()
        .execute(
            new SetToggleTextRunnable(this, text));
  }

  // Uses 1024-based steps: 500 gives "500b", 2048 gives "2.00kb" and 3145728 gives "3.00mb". Sizes
  // of 1024 mb or more still print in mb, and a negative size such as -1 prints as "-1b".
  public static String formatSize(long bytes) {
    if (bytes < 1024) {
      return bytes + "b";
    }
    double k = bytes / 1024.0;
    if (k < 1024) {
      return StringUtils.format("%.2fkb", k);
    }
    return StringUtils.format("%.2fmb", k / 1024.0);
  }

  final void showModuleChooser() {
    if (availableModules.isEmpty()) {
      resultView.setText("No available modules fetched from server");
      return;
    }

    // Pre-ticks the modules already selected so reopening the dialog keeps earlier picks.
    boolean[] checked = new boolean[availableModules.size()];
    for (int i = 0; i < availableModules.size(); i++) {
      checked[i] = selectedModules.contains(availableModules.get(i));
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Choose modules");
    builder.setMultiChoiceItems(
        availableModules.toArray(new String[] {}), checked, new ModuleChoiceListener(this));
    builder.setPositiveButton("OK", new ModuleChoiceOkListener(this));
    builder.create().show();
  }

  // Runs with the fetch result, or null after a failure. It clears the selection, and for a null
  // or empty list disables the chooser; otherwise only the first release's modules become
  // selectable.
  void onReleasesFetched(List<ReleaseInfo> releases) {
    selectedModules.clear();

    if (releases == null || releases.isEmpty()) {
      selectedModuleNamesView.setEnabled(false);
      selectedModuleNamesView.setText("< no available modules >");
      return;
    }

    List<ReleaseModuleInfo> modules = releases.get(0).modules;
    // copyOf takes a fixed snapshot, since Lists.transform returns a view that would re-apply the
    // function on each read.
    availableModules =
        ImmutableList.copyOf(
            Lists.transform(modules, new ModuleNameFunction(this)));
    DebugLogger.debug(TAG, "Fetched modules: %s", availableModules);
    selectedModuleNamesView.setEnabled(true);
    selectedModuleNamesView.setText("tap to select modules");
  }

  // The callback is registered as fetch_modules with this fragment as owner, and its options tie
  // delivery to the UI thread and the fragment's lifetime.
  private void fetchModules() {
    callbackFactory
        .get()
        .forFuture(createFetchModulesFuture())
        .withName("fetch_modules")
        .withOwner(this)
        .onUiThread()
        .cancelOnDestroy()
        .addCallback(new ReleaseFetchCallback(this));
  }

  private ListenableFuture<List<ReleaseInfo>> createFetchModulesFuture() {
    return listeningExecutor.get().submit(new FetchReleasesCallable(this));
  }

  // Posts each session change and ping result to the UI executor rather than handling it where the
  // callback arrives.
  class ModuleStateListener
      extends ModuleSessionListener {

    final ModularityFragment fragment = ModularityFragment.this;

    public ModuleStateListener(ModeCallbackAdapter moduleManager) {
      super(moduleManager);
    }

    @Override
    public void onInstallSessionChanged(ModuleInstallSessionState state) {
      executor
              .get()
              .execute(
                      new InstallSessionChangeRunnable(this, state));
    }

    @Override
    public void onDeleteSessionChanged(ModuleDeleteSessionState state) {
      executor
              .get()
              .execute(
                      new DeleteSessionChangeRunnable(this, state));
    }

    @Override
    public void onPingResult(long sessionId, Throwable error) {
      executor
              .get()
              .execute(
                      new PingResultRunnable(this, sessionId, error));
    }
  }
}
