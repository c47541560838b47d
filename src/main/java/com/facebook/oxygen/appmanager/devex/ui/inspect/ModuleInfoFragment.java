/*
 * Shows one split module of one installed package. The screen has the package icon, label and
 * version, whether the named split is installed, and either an install or a delete button with the
 * matching skip-queue checkboxes. Package and module names come from the fragment arguments in
 * onCreate; onCreateView binds the views, loads the PackageInfo and calls updateViews. While
 * resumed, a listener on the update service watches module operations for this package. When one
 * reaches a final state, it reloads the package info and posts work to the UI executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * PackageInfo.splitNames, read in loadPackageInfo, exists from API 21.
 */
@TargetApi(21)
public class ModuleInfoFragment extends InjectableFragment {

  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  final Provider<UpdateServiceClient> updateManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER_ID);
  private final Provider<ExecutorService> executorService =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, this);

  /**
   * A single listener instance is kept, so the object added in onResume is the same one removed in
   * onPause.
   */
  private final UpdateListener updateListener = new UpdateListener();

  private TextView moduleNameView;
  private Button installButton;
  private Button deleteButton;

  /**
   * Both names are assigned in onCreate, after a null check on each argument.
   */
  String packageName;
  String moduleName;

  private PackageInfo packageInfo;
  TextView statusView;
  private TextView localStatusView;
  TextView failureView;
  /**
   * True only when the package is found and its split names contain moduleName; loadPackageInfo
   * recomputes it.
   */
  private boolean installed;

  /**
   * When installed, only the delete-queue box is visible; otherwise only the download and install
   * boxes are.
   */
  CheckBox skipDownloadQueueBox;
  CheckBox skipInstallQueueBox;
  CheckBox skipDeleteQueueBox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both argument keys are required, and missing either one fails fast with
    // IllegalArgumentException during creation.
    final Bundle args = getArguments();
    if (args == null) {
      throw new IllegalArgumentException("No arguments.");
    }

    final String packageName = args.getString("package_name");
    final String moduleName = args.getString("module_info");

    if (packageName == null
        || moduleName == null) {
      throw new IllegalArgumentException("No package name or module specified.");
    }

    this.packageName = packageName;
    this.moduleName = moduleName;
  }

  @SuppressLint("StringFormatUse")
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.fragment_module_info, container, false);

    statusView = (TextView) view.findViewById(R.id.status);

    final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
    final TextView labelView = (TextView) view.findViewById(R.id.label);
    final TextView packageNameView = (TextView) view.findViewById(R.id.package_name);
    final TextView versionCodeView = (TextView) view.findViewById(R.id.version_code);

    localStatusView = (TextView) view.findViewById(R.id.local);
    failureView = (TextView) view.findViewById(R.id.failure);
    moduleNameView = (TextView) view.findViewById(R.id.module_name);

    installButton = (Button) view.findViewById(R.id.install);
    deleteButton = (Button) view.findViewById(R.id.delete);

    skipDownloadQueueBox = (CheckBox) view.findViewById(R.id.skip_download_queue);
    skipInstallQueueBox = (CheckBox) view.findViewById(R.id.skip_install_queue);
    skipDeleteQueueBox = (CheckBox) view.findViewById(R.id.skip_delete_queue);

    // This must run before the header is filled. It sets packageInfo and installed, which the
    // header code and updateViews both read.
    loadPackageInfo();

    // When the package is not found, the header views keep their layout defaults.
    if (this.packageInfo != null) {
      iconView.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager.get()));
      labelView.setText(packageInfo.applicationInfo.loadLabel(packageManager.get()));
      packageNameView.setText(packageName);
      // Worked example: versionCode 42 and versionName 1.2 render as two lines, versionCode = 42
      // and then versionName = 1.2.
      versionCodeView.setText(String.format(
          "versionCode = %s \nversionName = %s",
          packageInfo.versionCode,
          packageInfo.versionName));
    }

    updateViews();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registration is paired with removal in onPause, so update events are handled only while the
    // fragment is resumed.
    updateManager.get().addListener(updateListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    updateManager.get().removeListener(updateListener);
  }

  @SuppressLint("StringFormatUse")
  void updateViews() {
    moduleNameView.setText(String.format(" module name: %s", moduleName));
    failureView.setVisibility(View.GONE);

    // Exactly one of the install and delete buttons is visible after this branch.
    if (installed) {
      localStatusView.setText("LOCAL (INSTALLED)");
      deleteButton.setVisibility(View.VISIBLE);
      installButton.setVisibility(View.GONE);
      skipDeleteQueueBox.setVisibility(View.VISIBLE);
      skipDownloadQueueBox.setVisibility(View.GONE);
      skipInstallQueueBox.setVisibility(View.GONE);
    } else {
      localStatusView.setText("NOT INSTALLED");
      installButton.setVisibility(View.VISIBLE);
      skipDeleteQueueBox.setVisibility(View.GONE);
      skipDownloadQueueBox.setVisibility(View.VISIBLE);
      skipInstallQueueBox.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.GONE);
    }

    // Each call replaces the click listeners with new instances bound to this fragment.
    deleteButton.setOnClickListener(new DeleteOptionsClickListener(this));
    installButton.setOnClickListener(new ApprovalOptionsClickListener(this));
  }

  // Only non-update module operations on this fragment's package are of interest.
  private boolean isRelevantUpdate(UpdateInfo updateInfo) {
    // The snapshot scope is read with APP passed in. Only MODULE scope qualifies, so app-level
    // operations are ignored.
    UpdateInfoContract.Scope opScope = updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP);
    return opScope == UpdateInfoContract.Scope.MODULE
        && updateInfo.getFlow() != UpdateInfoContract.Flow.UPDATE
        && updateInfo.getPackageName().equals(packageName);
  }

  private void refreshUpdateInfo(UpdateInfo updateInfo) {
    // Intermediate states are skipped; only a final state triggers a reload.
    if (!updateInfo.getState().isFinal()) {
      return;
    }

    // This refreshes packageInfo and installed before the UI work is posted, so that work sees the
    // state after the operation.
    loadPackageInfo();

    // Work involving views is handed to the UI executor rather than done inside the listener
    // callback.
    executorService.get().execute(new UpdateFailureRunnable(this, updateInfo));
  }

  private void logMessage(final String message) {
    // The message text is passed to a runnable executed on the UI executor.
    executorService.get().execute(new SetPackageNameRunnable(this, message));
  }

  private void loadPackageInfo() {
    try {
      // GET_SIGNATURES requests signature data along with the package info. An unknown package
      // throws NameNotFoundException, handled below.
      packageInfo = packageManager.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // A package without split APKs reports no split names.
      installed = packageInfo.splitNames != null
          && Sets.newHashSet(Arrays.asList(packageInfo.splitNames)).contains(moduleName);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package clears both fields, so the header is skipped and updateViews shows NOT
      // INSTALLED.
      installed = false;
      packageInfo =  null;
    }
  }

  /**
   * Reacts to created and changed update records; deletions and module deltas are ignored.
   */
  private class UpdateListener implements UpdateInfoListener {

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType type) {
      if (isRelevantUpdate(updateInfo)) {
        refreshUpdateInfo(updateInfo);
      }
    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> changedFields) {
      // Changes that do not include the state field are skipped entirely, with no message and no
      // reload.
      if (!changedFields.contains("state")) {
        return;
      }

      if (isRelevantUpdate(updateInfo)) {
        // Builds a one-line transition message, which is logged before the reload check.
        final String message = StringUtils.format("%s %s -> %s %s",
            updateInfo.getFlow(),
            moduleName,
            updateInfo.getFlow(),
            updateInfo.getState());
        logMessage(message);
        refreshUpdateInfo(updateInfo);
      }
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {
    }

    @Override
    public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo deltaInfo, Set<String> changedFields) {
    }
  }
}
