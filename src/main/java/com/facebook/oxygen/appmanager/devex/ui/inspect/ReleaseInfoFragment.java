/*
 * Shows a release's metadata next to the installed copy of the same package, if there is one, and
 * offers buttons to install, to update under each policy, to delete, and to list installed
 * modules. onCreate reads the package name and the optional release from the arguments,
 * onCreateView fills the fixed release fields and wires the click-listener classes, and
 * refreshInstallState redraws every view that depends on installedPackageInfo. While the fragment
 * is resumed, an update listener and a package listener reload installedPackageInfo after changes
 * and post a refresh through the UI executor. Status text goes through the same executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListener;
import com.facebook.oxygen.common.packages.delta.DeltaPackageListenerDispatcher;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ReleaseInfoFragment extends InjectableFragment {
  /**
   * SimpleDateFormat is not thread-safe; this shared instance is used only in onCreateView, and it
   * formats in the device's default time zone.
   */
  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  /**
   * Shared with InitiateUpdateClickListener; built once, with the forced flag set to true.
   */
  static final Extras defaultUpdateOptions =
      UpdateInfo.newBuilder().setForced(true).build();

  /**
   * Package-private so that SetStatusRunnable can write to it.
   */
  TextView statusView;
  private TextView installedLabel;
  private View headerView;
  private TextView installedPackageNameView;
  private TextView installedVersionCodeView;
  private TextView targetSdkView;
  private Button deleteButton;
  private Button installedModulesButton;
  /**
   * Comes from the arguments at first; the listeners later reset it to releaseInfo.packageName, or
   * to null after a delete.
   */
  String packageName;
  /**
   * May be null; then the release fields stay unfilled and refreshInstallState returns at once.
   */
  ReleaseInfo releaseInfo;

  /**
   * Null when the package is not installed or has not been looked up yet; refreshInstallState
   * chooses its branch on this field.
   */
  private PackageInfo installedPackageInfo;

  /**
   * Obtained with this fragment as the second argument, while updateManagerProvider below is
   * obtained without one.
   */
  private final Provider<PackageManager> packageManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, ReleaseInfoFragment.this);
  private final Provider<ExecutorService> executorProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, ReleaseInfoFragment.this);
  /**
   * Package-private because the click listeners call the update service through it.
   */
  final Provider<UpdateServiceClient> updateManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_MANAGER2);
  private final Provider<DeltaPackageListenerDispatcher> packageHelperProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.deltaPackageListenerDispatcher);

  /**
   * A single instance of each, so onPause removes the same object that onResume added.
   */
  private final UpdateListener updateListener = new UpdateListener();
  private final PackageListener packageListener = new PackageListener();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing bundle or package name fails at once, but release_info may be absent and leaves
    // releaseInfo null.
    Bundle args = getArguments();
    if (args == null) {
      throw new IllegalArgumentException("No arguments.");
    }
    packageName = args.getString("package_name");
    releaseInfo = (ReleaseInfo) args.getSerializable("release_info");
    if (packageName == null) {
      throw new IllegalArgumentException("No package name specified.");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Callbacks arrive only between onResume and onPause, so a paused fragment gets no updates.
    updateManagerProvider.get().addListener(updateListener);
    packageHelperProvider.get().addListener(packageListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    updateManagerProvider.get().removeListener(updateListener);
    packageHelperProvider.get().removeListener(packageListener);
  }

  @Override
  @SuppressLint("StringFormatUse")
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_release_info, container, false);
    statusView = v.findViewById(R.id.status);
    installedLabel = v.findViewById(R.id.installed_label);
    headerView = v.findViewById(R.id.header);
    installedPackageNameView = v.findViewById(R.id.installed_package_name);
    installedVersionCodeView = v.findViewById(R.id.installed_version_code);
    targetSdkView = v.findViewById(R.id.target_sdk);
    deleteButton = v.findViewById(R.id.delete);
    installedModulesButton = v.findViewById(R.id.installed_modules);

    TextView packageNameView = v.findViewById(R.id.release_info_package_name);
    TextView versionCodeView = v.findViewById(R.id.release_info_version_code);
    TextView urlView = v.findViewById(R.id.url);
    TextView signatureView = v.findViewById(R.id.signature);
    TextView publishDateView = v.findViewById(R.id.publish_date);
    TextView networksView = v.findViewById(R.id.networks);
    TextView actionView = v.findViewById(R.id.action);
    TextView mimetypeView = v.findViewById(R.id.mimetype);
    TextView filenameView = v.findViewById(R.id.filename);
    TextView sizeView = v.findViewById(R.id.size);
    TextView isFreeView = v.findViewById(R.id.is_free);
    TextView channelView = v.findViewById(R.id.channel);
    TextView compressedAlgorithmView = v.findViewById(R.id.compressed_algorithm);
    TextView compressedFileSizeView = v.findViewById(R.id.compressed_file_size);
    TextView safemodeView = v.findViewById(R.id.safemode);
    TextView cpuView = v.findViewById(R.id.cpu);
    TextView osVersionView = v.findViewById(R.id.os_version);
    TextView permissionsView = v.findViewById(R.id.permissions);
    TextView modulesView = v.findViewById(R.id.modules);
    Button installButton = v.findViewById(R.id.install);
    Button updateSilentButton = v.findViewById(R.id.update_silent);
    Button updateAutoButton = v.findViewById(R.id.update_auto);
    Button updateApprovalButton = v.findViewById(R.id.update_approval);

    // The lookup runs before the release fields are filled so that the target SDK line can include
    // the installed value; if the package is not found, the field keeps its earlier value, which
    // is null on first creation.
    try {
      installedPackageInfo =
          packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      // Not installed; keep the previous value.
    }

    if (releaseInfo != null) {
      packageNameView.setText(releaseInfo.packageName);
      versionCodeView.setText(String.format(
          "versionCode = %s \nversionName = %s",
          releaseInfo.versionCode, releaseInfo.versionName));
      // Example: a release with targetSdk 30 over an installed app at 29 reads "targetSdk = 30
      // (current 29)", with two spaces because the suffix starts with one.
      String installedTargetSdkSuffix = (installedPackageInfo != null)
          ? " (current " + installedPackageInfo.applicationInfo.targetSdkVersion + ")"
          : "";
      targetSdkView.setText(
          String.format("targetSdk = %s %s", releaseInfo.targetSdk, installedTargetSdkSuffix));
      urlView.setText(releaseInfo.fileDownloadUrl);
      urlView.setMovementMethod(new LinkMovementMethod());
      signatureView.setText(String.format("signature = %s", releaseInfo.signature));
      // channelPublishDate is in seconds; multiplying by 1000L in long arithmetic gives the
      // milliseconds Date expects, so 60 becomes 60000 without int overflow.
      publishDateView.setText(String.format(
          "publish date = %s",
          releaseInfo.channelPublishDate
              + " (" + dateFormat.format(new Date(releaseInfo.channelPublishDate * 1000L)) + ")"));
      networksView.setText(String.format("networks = %s", releaseInfo.allowedNetworks));
      actionView.setText(String.format("action = %s", releaseInfo.clientAction));
      mimetypeView.setText(String.format("mimetype = %s", releaseInfo.fileMimeType));
      filenameView.setText(String.format("file name = %s", releaseInfo.fileName));
      sizeView.setText(String.format("file size = %s", releaseInfo.fileSize));
      isFreeView.setText(String.format("is free = %s", releaseInfo.isFree));
      channelView.setText(String.format("channel = %s", releaseInfo.releaseChannel));
      compressedAlgorithmView.setText(String.format(
          "compressed algorithm = %s",
          releaseInfo.compressedAlgorithm));
      compressedFileSizeView.setText(String.format(
          "compressed file size = %s",
          releaseInfo.compressedFileSize));
      safemodeView.setText(String.format("safe mode = %s", releaseInfo.safeMode));

      // Joins the ABIs with ", " and no trailing separator, so [a, b] becomes "a, b"; an empty
      // list gives an empty string, and a null list prints "null".
      StringBuilder sb = new StringBuilder();
      if (releaseInfo.buildAbis != null) {
        Iterator<String> it = releaseInfo.buildAbis.iterator();
        while (it.hasNext()) {
          sb.append(it.next());
          if (it.hasNext()) {
            sb.append(", ");
          }
        }
      } else {
        sb.append("null");
      }
      cpuView.setText(String.format("cpu = %s", sb.toString()));
      osVersionView.setText(String.format("os version = %s", releaseInfo.buildMinSdk));
      permissionsView.setText(String.format("permissions count = %s", releaseInfo.permissions.size()));
      modulesView.setText(String.format("modules count = %s", releaseInfo.modules.size()));
    }

    // Each listener keeps this fragment and reads its fields at click time, so it sees later
    // changes to releaseInfo and packageName.
    installButton.setOnClickListener(new InitiateUpdateClickListener(this));
    deleteButton.setOnClickListener(new DeleteClickListener(this));
    installedModulesButton.setOnClickListener(new ModulesClickListener(this));
    updateSilentButton.setOnClickListener(new SilentUpdateClickListener(this));
    updateAutoButton.setOnClickListener(new AutoApprovalClickListener(this));
    updateApprovalButton.setOnClickListener(new ExplicitApprovalClickListener(this));

    // Run once here so that the install-dependent views match the lookup made above.
    refreshInstallState();

    return v;
  }

  /**
   * Status text is never set directly; it is always handed to the UI executor as a
   * SetStatusRunnable.
   */
  private void showStatus(String statusMessage) {
    executorProvider.get().execute(new SetStatusRunnable(this, statusMessage));
  }

  @SuppressLint("StringFormatUse")
  final void refreshInstallState() {
    // With no release there is nothing to compare against, so the install-dependent views keep
    // their layout defaults.
    if (releaseInfo == null) {
      return;
    }
    // The comparison uses versionCode alone; versionName plays no part.
    if (installedPackageInfo != null) {
      // Red: release is newer, blue: release is older, green: same version.
      int colorOverlay = (releaseInfo.versionCode > installedPackageInfo.versionCode)
          ? Color.RED
          :
            (
          releaseInfo.versionCode < installedPackageInfo.versionCode)
              ? Color.BLUE
              : Color.GREEN;

      // Keeps the RGB of the chosen color and forces alpha to 0x33, roughly 20% opacity, so
      // Color.RED, 0xFFFF0000, becomes 0x33FF0000.
      headerView.setBackground(new ColorDrawable(
          0x33 << 24 | (0x00ffffff & colorOverlay)));

      // splitNames is non-null only when the installed app has split APKs, so the modules button
      // appears only then.
      if (installedPackageInfo.splitNames != null) {
        installedModulesButton.setVisibility(View.VISIBLE);
      } else {
        installedModulesButton.setVisibility(View.GONE);
      }

      installedLabel.setText("installed");
      showStatus(installedPackageInfo.applicationInfo.loadLabel(
          packageManagerProvider.get()).toString());
      installedPackageNameView.setText(packageName);
      installedVersionCodeView.setText(
          String.format(
              "versionCode = %s \nversionName = %s",
              installedPackageInfo.versionCode,
              installedPackageInfo.versionName));
      String targetSdkSuffix = " (current " + installedPackageInfo.applicationInfo.targetSdkVersion + ")";
      targetSdkView.setText(
          String.format("targetSdk = %s %s", releaseInfo.targetSdk, targetSdkSuffix));
      // Set visible here, but the installer check below can hide it again.
      deleteButton.setVisibility(View.VISIBLE);
    } else {
      // A color of 0 has zero alpha and clears the tint.
      headerView.setBackground(new ColorDrawable(0));
      installedLabel.setText("not installed");
      showStatus(releaseInfo.applicationName);
      installedPackageNameView.setText("");
      installedVersionCodeView.setText("");
      targetSdkView.setText(String.format("targetSdk = %s", releaseInfo.targetSdk));
      installedModulesButton.setVisibility(View.GONE);
    }

    // The lookup with flags 0 throws for an unknown package before the installer is queried,
    // leaving installerPackageName null.
    String installerPackageName = null;
    try {
      packageManagerProvider.get().getPackageInfo(
          packageName, 0);
      installerPackageName =
          packageManagerProvider.get().getInstallerPackageName(
              packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // Ignore
    }
    // Delete is hidden whenever no installer is recorded, including when the package is not
    // installed; this overrides the VISIBLE set above.
    if (installerPackageName == null) {
      deleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * Acts only when the "state" field changes: it shows a status line, and after a successful
   * install, update or delete it reloads or clears the installed info and posts a refresh.
   */
  class UpdateListener implements UpdateInfoListener {
    /**
     * Exposed so that the refresh runnables can reach the fragment.
     */
    final ReleaseInfoFragment owner = ReleaseInfoFragment.this;

    private UpdateListener() {
    }

    @Override
    public void onCreated(UpdateInfo info, CreationType type) {
    }

    @Override
    public void onChanged(UpdateInfo info, Set<String> fields) {
      if (fields.contains("state")) {
        // The line lists the package, revision, flow and state of the update, in that order.
        String statusText = StringUtils.format(
            "%s %d -> %s %s",
            info.getPackageName(),
            info.getRevision(),
            info.getFlow(),
            info.getState());
        showStatus(statusText);
        // Only a final SUCCESS state triggers a reload; every other state change only updates the
        // status line.
        if (info.getState().isFinal() &&
            info.getState().equals(UpdateInfoContract.UpdateState.SUCCESS)) {
          // Flows other than INSTALL, UPDATE and DELETE fall through the switch and change
          // nothing.
          switch (info.getFlow()) {
            case INSTALL:
            case UPDATE:
              // With no release there is no package name to reload, so the view stays as it is.
              if (releaseInfo == null) {
                break;
              }
              packageName = releaseInfo.packageName;
              // If the lookup fails, installedPackageInfo keeps its previous value.
              try {
                installedPackageInfo =
                    packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
              } catch (PackageManager.NameNotFoundException e) {
                // Not installed; keep the previous value.
              }
              // The fields are written on this callback's thread, and only the redraw is posted to
              // the UI executor.
              executorProvider.get().execute(new RefreshAfterInstallRunnable(this));
              break;

            case DELETE:
              // Clearing both fields makes the posted refresh take the not-installed branch.
              packageName = null;
              installedPackageInfo = null;
              executorProvider.get().execute(new RefreshAfterDeleteRunnable(this));
              break;
          }
        }
      }
    }

    @Override
    public void onModuleChanged(UpdateInfo info, UpdateModuleInfo moduleInfo, Set<String> fields) {
    }

    @Override
    public void onDeleted(UpdateInfo info) {
    }
  }

  /**
   * Reloads the release's package info after every package-change notice, whatever name the notice
   * carries, then posts a refresh to the UI executor.
   */
  class PackageListener implements DeltaPackageListener {
    final ReleaseInfoFragment owner = ReleaseInfoFragment.this;

    private PackageListener() {
    }

    @Override
    public void onPackageChanged(String packageName) {
      if (releaseInfo == null) {
        return;
      }
      // Qualified with the outer class because the parameter shadows the field.
      ReleaseInfoFragment.this.packageName = releaseInfo.packageName;
      // Unlike the update listener, a failed lookup here sets the info to null, so an uninstall
      // shows as not installed.
      try {
        installedPackageInfo =
            packageManagerProvider.get().getPackageInfo(
                ReleaseInfoFragment.this.packageName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        // Not installed.
        installedPackageInfo = null;
      }
      executorProvider.get().execute(new RefreshAfterPackageChangeRunnable(this));
    }
  }
}
