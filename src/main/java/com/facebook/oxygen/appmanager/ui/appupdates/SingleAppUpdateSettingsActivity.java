/*
 * Shows the update settings for one app, whose package name comes from the "package" query
 * parameter of the launch intent's data. onCreate shows a loading layout and starts a
 * SingleAppSettingsCallable on the background executor. The resulting future is subscribed through
 * FluentCallbacks and tied to this activity's lifecycle, and SingleAppSettingsCallback receives
 * the result. That callback can call renderSettings, which builds a new preference screen and has
 * the controller add the auto-update switch to it. onPause asks the controller to save the switch
 * value.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.widget.ProgressBar;
import android.view.View;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.activity.AuditedPreferenceActivity;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Activity that handles displaying settings for a specific app. The app is provided by specifying
 * it's package name when launching.
 */
public class SingleAppUpdateSettingsActivity extends AuditedPreferenceActivity {

  /**
   * Background executor that runs the settings fetch in fetchSettings.
   */
  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  private final Provider<FluentCallbacks> callbackManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);

  final Provider<ContentResolver> contentResolver =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, this);

  private final Provider<PreloadedAppManager> preloadedAppsRegistry =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this);

  private final Provider<AppUpdateSettingsController> controller =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_UPDATE_SETTINGS_CONTROLLER_ID, this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Show a loading screen while the app's settings are fetched; the preference screen is
    // created once they arrive.
    setContentView(R.layout.loading_preference);

    loadSettings();
  }

  /**
   * Saving on every pause is harmless before loading finishes: saveAutoUpdateSetting returns early
   * while no settings or switch exist, and when the switch still matches the stored value.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Save the auto updates setting whenever the activity is paused.
    controller.get().saveAutoUpdateSetting();
  }

  private void loadSettings() {
    // checkNotNull throws if the intent carries no data URI; getQueryParameter returns null when
    // the URI has no package parameter.
    final String packageName =
        Preconditions.checkNotNull(getIntent().getData()).getQueryParameter("package");
    callbackManager
        .get()
        .createBuilder(fetchSettings(packageName))
        .forKey("get_first_party_settings")
        .bindLifecycle(this)
        .removingOnComplete()
        .useExecutorService()
        .subscribe(new SingleAppSettingsCallback(this, packageName));
  }

  /**
   * The progress bar comes from the loading layout set in onCreate.
   */
  final void hideProgressBar() {
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.GONE);
  }

  void renderSettings(FirstPartySettings settings) {
    // Each call creates an empty screen and installs it before the controller adds the update
    // settings category and the auto-update switch.
    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    setPreferenceScreen(root);
    controller.get().addPreferences(root, settings);
  }

  private void showAppNotInstalledDialog(String packageName) {
    // checkNotNull throws when the package is not a known preloaded app, so this dialog can only
    // be shown for registered apps.
    PreloadedApp preloadedApp =
        Preconditions.checkNotNull(preloadedAppsRegistry.get().getPreloadedApp(packageName));
    String appTitle = getString(preloadedApp.nameResId);
    AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(this)
            .setCancelable(true)
            .setTitle(getString(R.string.app_not_installed_dialog_title, appTitle))
            .setMessage(getString(R.string.app_not_installed_dialog_message, appTitle))
            .setNegativeButton(android.R.string.ok, new SingleAppCancelDialogClickListener(this))
            .setOnCancelListener(new SingleAppFinishOnCancelListener(this));

    dialogBuilder.create().show();
  }

  ListenableFuture<FirstPartySettings> fetchSettings(String appPackage) {
    // The returned future completes with the settings loaded by the callable for appPackage, on
    // the background executor.
    return listeningExecutor.get().submit(new SingleAppSettingsCallable(this, appPackage));
  }
}
