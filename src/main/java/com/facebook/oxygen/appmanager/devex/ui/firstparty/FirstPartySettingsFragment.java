/*
 * Views and edits the first-party settings of one package, identified by the name and signature
 * passed as fragment arguments. loadPackageData runs on the IO executor: it reads the package
 * info, whether the package is in the settings database, and the settings from the content
 * provider URI. It then posts bindPackageInfo to the UI_EXECUTOR executor. Each click listener
 * changes the shared settings field and calls saveChanges. saveChanges disables the controls and
 * runs commitSettings on the IO executor, which writes the settings and reloads, so the views end
 * up showing what was stored.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ResourceIds.IdRes;
import com.facebook.ResourceIds.LayoutRes;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettingsUris;

import java.util.concurrent.ExecutorService;

public class FirstPartySettingsFragment extends InjectableFragment {
  private String packageName;
  private String packageSignature;

  private final Provider<PackageManager> packageManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
  private final Provider<ContentResolver> contentResolver =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, this);
  private final Provider<ExecutorService> ioExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.EXECUTOR_SERVICE, this);
  /**
   * Bound to the UI_EXECUTOR key. Every view update started from IO work is posted through it.
   */
  private final Provider<ExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);
  private final Provider<SettingsStorage> settingsRepository =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.SETTINGS_STORE_ID);

  /**
   * Null when the package is not installed. bindPackageInfo uses this to hide the icon and label.
   */
  private PackageInfo packageInfo;
  private boolean inDatabase;
  /**
   * Package-visible so the click listeners can edit it. Each load replaces it with a fresh object.
   */
  FirstPartySettings settings;

  private ImageView iconView;
  private TextView labelView;
  private TextView packageNameView;
  private TextView signatureView;
  private TextView summaryView;
  CheckBox autoUpdatesCheckBox;
  CheckBox updateAvailableCheckBox;
  CheckBox updateInstalledCheckBox;
  EditText rolloutTokenEdit;
  private Button rolloutTokenSaveButton;
  CheckBox tosAcceptedCheckBox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    // Fails fast when the arguments or either key are missing. These keys match the extras set in
    // FirstPartySettingsListFragment.openPackageSettings.
    if (args == null) {
      throw new IllegalArgumentException("No arguments.");
    }

    packageName = args.getString("package_name");
    packageSignature = args.getString("package_signature");

    if (packageName == null || packageSignature == null) {
      throw new IllegalArgumentException("No package name or siganture specified.");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View layout = inflater.inflate(
        LayoutRes.fragment_first_party_settings, container, false);

    iconView = layout.findViewById(IdRes.icon);
    labelView = layout.findViewById(IdRes.label);
    packageNameView = layout.findViewById(IdRes.package_name);
    signatureView = layout.findViewById(IdRes.package_signature);
    summaryView = layout.findViewById(IdRes.summary);

    autoUpdatesCheckBox = layout.findViewById(IdRes.auto_updates);
    updateAvailableCheckBox = layout.findViewById(IdRes.notif_update_available);
    updateInstalledCheckBox = layout.findViewById(IdRes.notif_update_installed);
    rolloutTokenEdit = layout.findViewById(IdRes.rollout_token);
    rolloutTokenSaveButton = layout.findViewById(IdRes.rollout_token_save);
    tosAcceptedCheckBox = layout.findViewById(IdRes.tos_accepted);

    autoUpdatesCheckBox.setOnClickListener(new AutoUpdatesClickListener(this));
    updateAvailableCheckBox.setOnClickListener(new UpdateAvailableClickListener(this));
    updateInstalledCheckBox.setOnClickListener(new UpdateInstalledClickListener(this));
    rolloutTokenSaveButton.setOnClickListener(new RolloutTokenSaveClickListener(this));
    tosAcceptedCheckBox.setOnClickListener(new TosAcceptedClickListener(this));

    return layout;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so changes made while the fragment was hidden show up.
    startLoad();
  }

  private void startLoad() {
    ioExecutor.get().execute(new LoadPackageRunnable(this));
  }

  /*pkg*/ void loadPackageData() {
    // This runs on the IO executor, so disabling is posted rather than done directly.
    // BindDetailsRunnable turns the controls back on.
    postControlsEnabled(false);
    try {
      // An uninstalled package leaves packageInfo null instead of letting the exception escape.
      packageInfo = packageManager.get().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException ignore) {
      packageInfo = null;
    }

    inDatabase = settingsRepository.get().findSetting(packageName, packageSignature).isPresent();

    Uri uri = FirstPartySettingsUris.forPackage(packageName, packageSignature);
    // Replaces the settings object, so any edits to the old object that were not saved are
    // dropped.
    settings = FirstPartySettings.load(contentResolver.get(), uri);

    // Binding is posted only after every field above is assigned, so bindPackageInfo sees a
    // complete load.
    bindDetailsAsync();
  }

  /*pkg*/ void bindPackageInfo() {
    // Runs through BindDetailsRunnable. An INVISIBLE icon keeps its layout space, while a GONE
    // label gives up its space.
    if (packageInfo != null) {
      iconView.setVisibility(View.VISIBLE);
      Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager.get());
      iconView.setImageDrawable(icon);

      labelView.setVisibility(View.VISIBLE);
      labelView.setText(packageInfo.applicationInfo.loadLabel(packageManager.get()));

    } else {
      iconView.setVisibility(View.INVISIBLE);
      labelView.setVisibility(View.GONE);
    }

    packageNameView.setText(packageName);
    signatureView.setText(packageSignature);

    // The summary reads, for example, "installed  = true\nin db = false\n".
    StringBuilder summary = new StringBuilder()
        .append("installed  = ")
        .append(packageInfo != null)
        .append("\n")
        .append("in db = ")
        .append(inDatabase)
        .append("\n");

    summaryView.setText(summary);

    autoUpdatesCheckBox.setChecked(settings.isAutoUpdateEnabled());
    updateAvailableCheckBox.setChecked(settings.isUpdateAvailableNotifEnabled());
    updateInstalledCheckBox.setChecked(settings.isUpdateInstalledNotifEnabled());

    // The token may be null, because the save listener stores null for empty text.
    rolloutTokenEdit.setText(settings.getRolloutToken());

    tosAcceptedCheckBox.setChecked(settings.isTosAccepted());
  }

  private void bindDetailsAsync() {
    backgroundExecutor.get().execute(new BindDetailsRunnable(this));
  }

  /*pkg*/ void commitSettings() {
    // Runs on the IO executor through SaveSettingsRunnable. The URI is built from the settings
    // object's own package name and signature.
    Uri uri = FirstPartySettingsUris.forPackage(
        settings.getPackageName(), settings.getPackageSignature());
    settings.save(contentResolver.get(), uri);
    // Reloading disables the controls again and then re-enables them once the fresh values are
    // bound.
    loadPackageData();
  }

  private void postControlsEnabled(final boolean enabled) {
    // Posted rather than applied directly, because the callers run on the IO executor.
    backgroundExecutor.get().execute(new SetControlsEnabledRunnable(this, enabled));
  }

  /*pkg*/ void saveChanges() {
    // Called from the click listeners. The controls are disabled right away, so no further edit
    // can start until the reload re-enables them.
    setControlsEnabled(false);
    ioExecutor.get().execute(new SaveSettingsRunnable(this));
  }

  /*pkg*/ void setControlsEnabled(boolean enabled) {
    // Called either directly or through SetControlsEnabledRunnable and BindDetailsRunnable.
    autoUpdatesCheckBox.setEnabled(enabled);
    updateAvailableCheckBox.setEnabled(enabled);
    updateInstalledCheckBox.setEnabled(enabled);
    rolloutTokenEdit.setEnabled(enabled);
    rolloutTokenSaveButton.setEnabled(enabled);
  }

}
