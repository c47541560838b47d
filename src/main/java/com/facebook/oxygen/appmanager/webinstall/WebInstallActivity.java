/*
 * Routes an incoming web-install intent to one of three outcomes: launching an installed app,
 * opening a fallback URL, or showing an install sheet that downloads and installs a release.
 * onCreate reads the package name, token, fallback URL and update flag from intent extras or the
 * data URI's query, logs them, and may exit early to the web or to the installed app depending on
 * the WebInstallManager switches and a signature check. Otherwise release info is loaded on a
 * background executor, and handleReleaseInfo compares the chosen release with the installed
 * version to redirect or populate the sheet. Installing passes through permission and
 * metered-network dialogs to startUpdateFlow, after which update-state changes drive the progress
 * display, a redirect or the web fallback.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.facebook.ResourceIds.ColorRes;
import com.facebook.ResourceIds.DrawableRes;
import com.facebook.ResourceIds.IdRes;
import com.facebook.ResourceIds.LayoutRes;
import com.facebook.ResourceIds.StringRes;
import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.appmanager.common.icons.IconLoader;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDownloadDialog;
import com.facebook.oxygen.appmanager.ui.dialog.InstallPermissionsDialog;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.permission.PermissionListAdapter;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressDisplayHelper;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressDisplayHelper.Mode;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressUpdater;
import com.facebook.oxygen.appmanager.ui.progress.InstallProgressUpdaterProvider;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTracker;
import com.facebook.oxygen.appmanager.ui.progress.SingleUpdateProgressTrackerFactory;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.util.ReleaseFilterFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.lifecycle.ShutdownListener;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.secure.uri.SecureUri;
import com.facebook.url.FacebookUrlChecker;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

/**
 * Handles web install requests.
 *
 * This activity handles web install requests and redirects the user to the appropriate place (an installed app, the
 * web fallback url, or the install flow).
 */
public class WebInstallActivity
    extends AuditedFragment
    implements LoaderManager.LoaderCallbacks<String>, InstallProgressDisplayHelper.InstallProgressListener {

  /**
   * Spinner shown while the request is being routed; package-visible so other classes in this
   * package can reach it.
   */
  ProgressBar progressBar;

  /**
   * Every collaborator below is a Lazy handle from InjectorRegistry, read through get(); most
   * bindings are looked up with this activity as context, while preloadedAppsManager,
   * updateManager and experimentGroups are looked up without it.
   */
  private final Lazy<PreloadedAppManager> preloadedAppsManager =
      InjectorRegistry.getLazy(BindingKeys.PRELOADED_APP_MANAGER);
  private final Lazy<PackageEnumerator> packageEnumerator =
      InjectorRegistry.getLazy(BindingKeys.PACKAGE_ENUMERATOR, this);
  private final Lazy<PackageManager> packageManager =
      InjectorRegistry.getLazy(BindingKeys.PACKAGE_MANAGER, this);
  private final Lazy<FluentCallbacks> callbackRunner =
      InjectorRegistry.getLazy(BindingKeys.FLUENT_CALLBACKS_ID, this);
  private final Lazy<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getLazy(BindingKeys.BACKGROUND_EXECUTOR, this);
  final Lazy<ReleaseProtocolClient> protocolClient =
      InjectorRegistry.getLazy(BindingKeys.RELEASE_PROTOCOL_CLIENT, this);
  final Lazy<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingKeys.ERROR_LOGGER, this);
  private final Lazy<NetworkExceptionManager> networkExceptionManager =
      InjectorRegistry.getLazy(BindingKeys.NETWORK_EXCEPTION_MANAGER, this);
  private final Lazy<LauncherIntentProvider> launchIntentResolver =
      InjectorRegistry.getLazy(BindingKeys.LAUNCHER_INTENT_PROVIDER, this);
  final Lazy<ActivityNavigator> activityLauncher =
      InjectorRegistry.getLazy(BindingKeys.ACTIVITY_NAVIGATOR, this);
  /**
   * Despite its name, this is the formatter that turns the release's file size into the text of
   * the app size label.
   */
  private final Lazy<ByteSizeFormatter> installConfig =
      InjectorRegistry.getLazy(BindingKeys.BYTE_SIZE_FORMATTER, this);
  private final Lazy<InstallProgressDisplayHelper> progressDisplayHelper =
      InjectorRegistry.getLazy(BindingKeys.INSTALL_PROGRESS_DISPLAY_HELPER, this);
  private final Lazy<OkHttpClient> httpClient =
      InjectorRegistry.getLazy(BindingKeys.OK_HTTP_CLIENT, this);
  private final Lazy<PermissionListAdapter> permissionsHelper =
      InjectorRegistry.getLazy(BindingKeys.PERMISSION_LIST_ADAPTER, this);
  private final Lazy<UpdateServiceClient> updateManager =
      InjectorRegistry.getLazy(BindingKeys.UPDATE_MANAGER2);
  private final Lazy<ExecutorService> executorService =
      InjectorRegistry.getLazy(BindingKeys.UI_EXECUTOR, this);
  final Lazy<ReleaseFilterFactory> updateScheduler =
      InjectorRegistry.getLazy(BindingKeys.RELEASE_FILTER_FACTORY, this);
  private final Lazy<FirstPartyPackageChecker> firstPartyWhitelist =
      InjectorRegistry.getLazy(BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, this);
  /**
   * Supplies the legacy and web-install switches checked in onCreate and runs the task that opens
   * the fallback URI through runAndRefresh.
   */
  private final Lazy<WebInstallManager> experimentGroups =
      InjectorRegistry.getLazy(BindingKeys.WEB_INSTALL_MANAGER);
  private final Lazy<AnalyticsLogger> analyticsLogger =
      InjectorRegistry.getLazy(BindingKeys.ANALYTICS_LOGGER_ID, this);
  private final Lazy<InstallProgressUpdaterProvider> progressControllerFactory =
      InjectorRegistry.getLazy(BindingKeys.INSTALL_PROGRESS_UPDATER_PROVIDER, this);
  private final Lazy<SingleUpdateProgressTrackerFactory> progressTrackerFactory =
      InjectorRegistry.getLazy(BindingKeys.SINGLE_UPDATE_PROGRESS_TRACKER_FACTORY, this);

  /**
   * Built in onCreate only when routing reaches the install flow, then handed to the progress
   * tracker in onUpdateInfoChanged; a tracker started without it would receive null.
   */
  private InstallProgressUpdater progressController;
  /**
   * Registered on updateManager in onUpdateInfoChanged and removed again in detachUpdateListener.
   */
  private UpdateInfoListener updateListener;
  /**
   * Holds the same object as progressTracker, seen as a ShutdownListener, so releaseSubscription
   * can shut it down once and then clear it.
   */
  private ShutdownListener updateSubscription;
  private SingleUpdateProgressTracker progressTracker;
  /**
   * Starts as the download drawable set in showInstallSheet and is replaced once the icon loader
   * delivers a file path; the permissions dialog shows whichever drawable is current.
   */
  private Drawable icon;
  /**
   * Set in handleReleaseInfo; showInstallSheet uses it for the loader arguments and
   * onCancelRequested uses it to cancel every pending update of that package.
   */
  String packageName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.web_install_activity);
    // Passing 0 for both animations suppresses the transition, so the activity appears without an
    // animation while it decides where to send the user.
    overridePendingTransition(0, 0);
    progressBar = (ProgressBar) findViewById(IdRes.web_progress);
    progressBar.setVisibility(View.VISIBLE);

    final Intent intent = getIntent();
    // Reads the package name key from the extras or the data URI query, falling back to the id
    // extra.
    final String pkgName = getPackageNameFromIntent(intent);
    final String token = getIntentParam(intent, WebInstallContract.tokenKey);
    final String fallbackUrl = getIntentParam(intent, WebInstallContract.fallbackKey);
    final String updateFlag = getIntentParam(intent, WebInstallContract.updateKey);
    final Uri referrer = getReferrer();

    // Logging the create activity event...
    ImmutableMap<String, String> params =
        ImmutableMap.of(
            // Base query parameters
            "packageName", nullToEmpty(pkgName),
            "token", nullToEmpty(token),
            "url", nullToEmpty(fallbackUrl),
            "update_flag", nullToEmpty(updateFlag),
            "referrer", referrer != null ? referrer.toString(): "");
    // Logged before any validation so even rejected requests are recorded; nullToEmpty is needed
    // because Guava's ImmutableMap rejects null values and would throw on a missing parameter.
    logAnalyticsEvent(WebInstallAnalyticsEvents.onCreateEvent, params);

    // Package name is missing
    if (pkgName == null) {
      // With no package there is nothing to look up, so the request goes straight to the fallback
      // URL, or to the data URI if no fallback is given.
      errorReporter.get().logWarning("WebInstallActivity.WebInstallError", "Package name is missing");
      fallbackToWeb(fallbackUrl, "Package name is missing");
      return;
    }

    // Token is missing and the legacy mode is off
    if (token == null && !experimentGroups.get().isLegacyEnabled()) {
      // A missing token is tolerated only while legacy mode is enabled; otherwise the request is
      // sent to the web.
      errorReporter.get().logWarning("WebInstallActivity.WebInstallError", "Token is missing");
      fallbackToWeb(fallbackUrl, "Token is missing");
      return;
    }

    // Control group: never show the install flow.
    if (!experimentGroups.get().isWebInstallEnabled()) {
      // Open the installed first-party app, else go to the fallback url
      if (isFirstPartyPackage(pkgName)) {
        // When web install is disabled, a first-party app is opened if its signature matches, and
        // anything else goes to the web; the install sheet is never shown on this path.
        redirectToInstalledApp(pkgName, fallbackUrl);
      } else {
        fallbackToWeb(fallbackUrl, "Control group");
      }
      return;
    }

    // Unless an update is requested, an installed first-party app is opened directly.
    if (!(updateFlag != null && (updateFlag.equals("1") || updateFlag.equals("true"))) &&
        isFirstPartyPackage(pkgName)) {
      // Reached when updateFlag is neither exactly "1" nor exactly "true" (the comparison is
      // case-sensitive, so "TRUE" does not request an update) and the package has a first-party
      // signature.
      redirectToInstalledApp(pkgName, fallbackUrl);
      return;
    }

    // Created before the fetch so the progress tracker has an updater to drive once an install
    // starts.
    progressController = progressControllerFactory.get().get(progressDisplayHelper.get());
    fetchReleaseInfo(intent);
  }

  /**
   * Opens the stub install screen for the given package.
   */
  private void onInstallCancelled(String id) {
    // Sends the user to StubInstallActivity with the package name and closes this activity;
    // handleReleaseInfo uses it for preloaded apps.
    Intent i = new Intent();
    i.setClass(this, StubInstallActivity.class);
    i.putExtra("package_name", id);
    startActivity(i);
    finish();
  }

  private void fetchReleaseInfo(Intent intent) {
    // The background load's result is delivered to ReleaseInfoCallback together with the original
    // intent, so the handler can re-read the parameters from it.
    callbackRunner.get().createBuilder(fetchReleaseInfoAsync(intent))
        .withName("fetch_webinstall_release_info")
        .withOwner(this)
        .onUiThread()
        .cancelOnDestroy()
        .start(new ReleaseInfoCallback(this, intent));
  }

  private ListenableFuture<Optional<ReleaseInfo>> fetchReleaseInfoAsync(Intent intent) {
    // Runs ReleaseInfoLoader on the background executor and returns its future without blocking
    // the UI thread.
    return listeningExecutor.get().submit(new ReleaseInfoLoader(this, intent));
  }

  /**
   * Keeps only the releases whose packageName equals pkgName exactly and returns the greatest of
   * them under VersionCodeComparator; an empty input or no match returns absent after a warning.
   * For example, releases for packages a, b, a with pkgName a leave two candidates, log
   * packagesCount 2, and still return one of them.
   */
  Optional<ReleaseInfo> selectReleaseForPackage(
      List<ReleaseInfo> releases,
      String pkgName) {
    if (releases.isEmpty()) {
      errorReporter.get().logWarning(
          "WebInstallActivity.NO_RELEASE_INFO",
          "No release info for " + pkgName);
      return Optional.absent();
    }

    List<ReleaseInfo> applicableReleases = new ArrayList<>();

    for (ReleaseInfo info : releases) {
      if (info.packageName.equals(pkgName)) {
        applicableReleases.add(info);
      }
    }

    if (applicableReleases.isEmpty()) {
      errorReporter.get().logWarning(
          "WebInstallActivity.NO_MATCHING_PACKAGE_NAME_RETURNED",
          "Package name: " + pkgName + " not in list of returned packages");
      return Optional.absent();
    }

    // We only expect that a single release will be returned for requested package
    if (applicableReleases.size() > 1) {
      errorReporter.get().logWarning(
          "WebInstallActivity.MULIPLE_PACKAGES_RETURNED",
          "Package name: " + pkgName + " packagesCount: " +
              applicableReleases.size());
    }

    // Collections.max throws on an empty collection, which the empty check above prevents.
    return Optional.of(Collections.max(
        applicableReleases,
        new VersionCodeComparator(this)));
  }

  /**
   * Reads the package name into the field and the fallback URL from the intent, then chooses
   * between the stub screen, the installed app, the install sheet or the web, depending on whether
   * a release was found.
   */
  void handleReleaseInfo(Optional<ReleaseInfo> info, Intent intent) {
    packageName = getPackageNameFromIntent(intent);
    final String fallbackUrl = getIntentParam(intent, WebInstallContract.fallbackKey);
    PreloadedApp preloadedApp;
    if (info.isPresent()) {
      // An installed, up to date app is opened; otherwise the install sheet is shown.
      preloadedApp = preloadedAppsManager.get().getPreloadedApp(packageName);
      try {
        // A preloaded stub goes to the stub install screen, even if a release was found.
        if (packageEnumerator.get().isPreloadedStub(packageName)) {
          onInstallCancelled(preloadedApp.packageName);
        } else {
          // Throws NameNotFoundException when the package is not installed, which hands control to
          // the catch block below.
          PackageInfo pm = packageManager
              .get()
              .getPackageInfo(packageName, 0);
          // An installed version at least as new as the release is simply opened: release 120 with
          // installed 120 redirects, while release 121 shows the install sheet.
          if (info.get().versionCode <= pm.versionCode) {
            redirectToInstalledApp(packageName, fallbackUrl);
          } else {
            showInstallSheet(info.get());
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // Not installed: a package with no preloaded record gets the install sheet; a preloaded
        // one goes to the stub install screen.
        if (preloadedApp == null) {
          showInstallSheet(info.get());
        } else {
          onInstallCancelled(preloadedApp.packageName);
        }

      }
    } else {
      // Without release info, a package whose signature passes the first-party check is still
      // opened; anything else goes to the fallback URL.
      if (isFirstPartyPackage(packageName)) {
        redirectToInstalledApp(packageName, fallbackUrl);
      } else {
        fallbackToWeb(fallbackUrl, "Release info is missing");
      }
    }
  }

  void onReleaseFetchFailed(Throwable exception) {
    // Network failures are expected and are not reported as errors; every failure, network or not,
    // ends in the web fallback.
    if (!networkExceptionManager.get().isNetworkException(exception)) {
      errorReporter.get().logError("WebInstallActivity.RELEASE_INFO_FETCH_FAILED", exception);
    }

    fallbackToWeb(
        getIntentParam(getIntent(), WebInstallContract.fallbackKey),
        "Release fetch failed");
  }

  private void redirectToInstalledApp(String pkgName, String fallbackUrl) {
    Optional<Intent> intent = launchIntentResolver.get().resolveLauncherIntent(pkgName);

    // No launchable activity was resolved, so the user goes to the web; fallbackToWeb already
    // finishes the activity before the warning is logged.
    if (!intent.isPresent()) {
      fallbackToWeb(fallbackUrl, "App is missing");
      errorReporter.get()
          .logWarning(
              "WebInstallActivity.APP_REDIRECT_FAILED",
              "Failed to resolve default activity.");
      return;
    }

    logAnalyticsEvent(
        WebInstallAnalyticsEvents.openInstalledAppEvent,
        ImmutableMap.of("packageName", pkgName));

    // setFlags replaces any flags already on the resolved intent rather than adding to them, so
    // the app opens in a new task.
    intent.get()
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    // A fade in and fade out replaces the default transition when leaving for the other app.
    Bundle options = ActivityOptionsCompat.makeCustomAnimation(
                    this,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out)
                    .toBundle();

    activityLauncher
        .get()
        .tryStartActivity(this, intent.get(), options);

    // The activity finishes after the launch attempt whatever tryStartActivity did with the
    // intent.
    finish();
  }

  /* package */ final void fallbackToWeb(final String fallbackUrl, final String reason) {
    // The explicit fallback parameter wins; without it the intent's own data URI is used, so a
    // request with only a data URI and no fallback parameter opens that data URI.
    String url = fallbackUrl;
    if (null == url && getIntent().getData() != null) {
      url = getIntent().getData().toString();
    }
    // Logged before the null check, so a request with no URL at all is recorded with an empty url.
    logAnalyticsEvent(
        WebInstallAnalyticsEvents.openFallbackUrlEvent,
        ImmutableMap.of("url", nullToEmpty(url), "reason", reason));

    // With neither a fallback parameter nor a data URI there is nothing to open, so the activity
    // only finishes.
    if (url == null) {
      errorReporter.get()
              .logWarning(
                      "WebInstallActivity.OPEN_FALLBACK_FAILED",
                      "Fallback url is null.");
      finish();
      return;
    }
    // The finally block finishes the activity whether the URI was opened, rejected, or failed to
    // parse.
    try {
      Uri uri = SecureUri.parse(url);
      // A URI is opened only when it passes isWhitelistedUrl; otherwise it is logged as not
      // whitelisted and the activity still finishes.
      if (isWhitelistedUrl(uri)) {
        experimentGroups.get()
            .runAndRefresh(new OpenUriTask(WebInstallActivity.this, uri));
      } else {
        errorReporter.get()
            .logWarning(
                "WebInstallActivity.FALLBACK_NOT_WHITELISTED",
                "Fallback url not whitelisted: " + url);
      }
    } catch (Exception e) {
      errorReporter.get()
            .logError(
                "WebInstallActivity.OPEN_FALLBACK_FAILED",
                "Fallback url = " + url,
                    e);
    } finally {
      finish();
    }
  }

  private boolean isWhitelistedUrl(Uri uri) {
    // Requires FacebookUrlChecker.isHttpsUri and then either FacebookUrlChecker.isFacebookUri or
    // the Play Store details check below.
    return FacebookUrlChecker.isHttpsUri(uri) &&
        (FacebookUrlChecker.isFacebookUri(uri) || isPlayStoreUrl(uri));
  }

  private boolean isPlayStoreUrl(Uri uri) {
    return "play.google.com".equals(uri.getHost()) &&
        "/store/apps/details".equals(uri.getPath());
  }

  /**
   * Reveals the stub sheet and fills it from the release: permissions, title, size, install
   * button, icon loader and progress views; the middle-button stub can be inflated only once, so
   * this runs at most once per activity.
   */
  private void showInstallSheet(ReleaseInfo info) {

    logAnalyticsEvent(
        WebInstallAnalyticsEvents.openThirdPartyFlowEvent,
        ImmutableMap.of("packageName", info.packageName));

    LinearLayout stubSheet = (LinearLayout) findViewById(IdRes.stub_sheet);
    stubSheet.setVisibility(View.VISIBLE);

    int accentColor = ContextCompat.getColor(this, ColorRes.appmanager_accent_color);
    // Placeholder icon used until onLoadFinished supplies the downloaded one.
    icon = getResources().getDrawable(DrawableRes.download);

    // We have received the release info. Populate the install sheet:
    permissionsHelper.get().setPermissions(info.permissions);

    Bundle args = new Bundle();
    args.putString("package_name", packageName);
    args.putString("url", info.applicationIconUrl);
    // Loader id 1 starts IconLoader through onCreateLoader with these arguments; if a loader with
    // that id already exists, LoaderManager reuses it and the new arguments are ignored.
    getSupportLoaderManager().initLoader(1, args, this);

    TextView title = (TextView) findViewById(IdRes.sheet_title);
    TextView appSize = (TextView) findViewById(IdRes.app_size);
    title.setText(getString(
            StringRes.appmanager_web_install_message_title_appname,
            info.applicationName));
    appSize.setText(installConfig.get().formatBytes((int) info.fileSize));
    // After inflate() the ViewStub removes itself from the hierarchy, so the install button layout
    // below comes from the typical button layout.
    ViewStub stub = (ViewStub) findViewById(IdRes.middle_button_stub);
    stub.setLayoutResource(LayoutRes.install_button_layout_typical);
    stub.inflate();

    GlyphButton footerButton = (GlyphButton) findViewById(IdRes.app_install_button);

    final LinearLayout progressSection = (LinearLayout) findViewById(IdRes.progress_section);

    footerButton.setText(StringRes.appmanager_web_install_button_label);
    // Tapping the install button passes this release to ReleaseInfoClickListener.
    footerButton.setOnClickListener(new ReleaseInfoClickListener(this, info));

    ProgressBar bar = (ProgressBar) progressSection.findViewById(IdRes.app_install_progress);
    // SRC_IN keeps the spinner's shape but paints it entirely in the accent color; the determinate
    // progress is tinted separately through buildTintList.
    bar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    bar.setProgressTintList(buildTintList(accentColor));

    TextView cancelView = (TextView) progressSection.findViewById(IdRes.cancel_button);
    TextView label = (TextView) progressSection.findViewById(IdRes.progress_label);
    TextView percent = (TextView) progressSection.findViewById(IdRes.progress_percent);
    // Hands the progress views to the display helper and registers this activity for its cancel,
    // dismiss and retry callbacks.
    progressDisplayHelper.get().setViews(bar, cancelView, label, percent);
    progressDisplayHelper.get().setListener(this);
  }

  private ColorStateList buildTintList(int tint) {
    {
      // All four state entries carry the same tint, so the progress bar keeps the accent color in
      // any state.
      int[][] states = {
          new int[]{android.R.attr.state_enabled}, // enabled
          new int[]{-android.R.attr.state_enabled}, // disabled
          new int[]{-android.R.attr.state_checked}, // unchecked
          new int[]{android.R.attr.state_pressed}  // pressed
      };

      int[] colors = {
          tint,
          tint,
          tint,
          tint
      };
      return new ColorStateList(states, colors);
    }
  }

  @Override
  public Loader<String> onCreateLoader(int i, Bundle bundle) {
    // Builds the icon loader from the package name and icon URL placed in the arguments by
    // showInstallSheet; the loader id is not consulted.
    return new IconLoader(
        WebInstallActivity.this,
        httpClient.get(),
        bundle.getString("package_name"),
        bundle.getString("url"));
  }

  @Override
  public void onLoadFinished(Loader<String> lldrLoader, String data) {

    // A null result means no icon file was produced, so the download placeholder stays in place.
    if (data != null) {
      // The loader returns the path of the downloaded icon file.
      icon = Drawable.createFromPath(data);
      new File(data);
    }
  }

  /**
   * Nothing is released on reset; the last decoded icon stays in the field.
   */
  @Override
  public void onLoaderReset(Loader<String> lldrLoader) {

  }

  /**
   * Shows the permissions dialog before installing when either the release targets an SDK below 23
   * or the device runs below API 23, e.g. targetSdk 22 on an API 30 device; otherwise it goes
   * straight to the network check.
   */
  void onInstallRequested(final ReleaseInfo info) {
    // Below API 23, or for apps targeting below it, the permissions are shown before installing.
    if (info.targetSdk < 23 || Build.VERSION.SDK_INT < 23) {
      InstallPermissionsDialog dialog = new InstallPermissionsDialog(this);
      dialog.setTitle(info.applicationName);
      dialog.setSubtitleResource(StringRes.appmanager_install_needs_access_to);
      dialog.setPrimaryEnabled(true);
      dialog.setMode(InstallPermissionsDialog.Mode.LOADED);
      dialog.setPrimaryText(StringRes.appmanager_install_accept_and_install);
      dialog.setPrimaryVisible(true);
      dialog.setPrimaryEnabled(true);
      dialog.setPermissionsAdapter(permissionsHelper.get());
      dialog.setIconDrawable(icon);
      // Accepting the dialog hands the release to PermissionsAcceptListener.
      dialog.setPrimaryClickListener(new PermissionsAcceptListener(this, info));
      dialog.show();
    } else {
      checkNetworkAndInstall(info);
    }
  }

  /**
   * On a metered active network the user chooses between any network and Wi-Fi only; otherwise the
   * install starts directly with the WIFI choice.
   */
  void checkNetworkAndInstall(final ReleaseInfo info) {
    // A null ConnectivityManager is treated as an unmetered network, so the install starts without
    // asking.
    final ConnectivityManager connManager =
        (ConnectivityManager) InjectorRegistry.getInstance(BindingKeys.CONNECTIVITY_MANAGER, this);
    if (connManager != null && connManager.isActiveNetworkMetered()) {
      InstallDownloadDialog dialog = new InstallDownloadDialog(this);

      dialog.setTitle(StringRes.network_dialog_title);
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);

      dialog.setDescription(getString(StringRes.appmanager_use_network));
      dialog.setPrimaryText(StringRes.appmanager_use_any_network);
      dialog.setPrimaryEnabled(true);
      dialog.setPrimaryVisible(true);

      dialog.setSecondaryText(StringRes.appmanager_network_use_wifi_only);
      dialog.setSecondaryVisible(true);
      dialog.setSecondaryEnabled(true);

      // Canceling the dialog goes to CancelListener, while each button hands the release and the
      // dialog to its own listener.
      dialog.setOnCancelListener(new CancelListener(this));
      dialog.setPrimaryClickListener(new DownloadAllClickListener(this, info, dialog));
      dialog.setSecondaryClickListener(new DownloadWifiClickListener(this, info, dialog));
      dialog.show();
    } else {
      startUpdateFlow(info, ProtocolConstants.DownloadNetworks.WIFI);
    }
  }

  /**
   * Switches the footer to progress, asks the update manager to install the release as
   * user-initiated, and delivers the resulting UpdateInfo to UpdateInfoCallback on the UI thread.
   */
  void startUpdateFlow(
      final ReleaseInfo info, ProtocolConstants.DownloadNetworks network) {
    // A repeated call to switchFooterView(true) has no effect because it changes views only when
    // the progress section is not already showing.
    switchFooterView(true);

    // Metered networks are allowed only when ALL networks were chosen.
    UpdateInfo.UpdateInfoSnapshot options =
        UpdateInfo.newBuilder()
            .setDownloadAllowMetered(network.equals(ProtocolConstants.DownloadNetworks.ALL))
            .withPolicy(Policy.USER_INITIATED)
            .build();
    // Metered downloads are allowed only for the ALL choice; with WIFI, setDownloadAllowMetered
    // receives false.
    ListenableFuture<UpdateInfo> ui =
        updateManager
            .get()
            .installRelease(
                info,
                Policy.USER_INITIATED,
                options);

    switchFooterView(true);
    callbackRunner.get().createBuilder(ui)
        .withName("fetch_webinstall_release_info")
        .withOwner(this)
        .onUiThread()
        .cancelOnDestroy()
        .start(new UpdateInfoCallback(this, info));
  }

  /**
   * Cancels every pending update of packageName, not only the one started here;
   * CancellationCallback runs on the background executor.
   */
  @Override
  public void onCancelRequested() {
    // Cancel the pending updates of this package
    Futures.addCallback(updateManager.get().cancelPackageUpdates(packageName, "User requested from web install activity."),
        new CancellationCallback(this),
        listeningExecutor.get());
  }

  /**
   * The footer ViewSwitcher holds the install button and the progress section; showNext and
   * showPrevious move between them only when the wanted view is not already current, and a missing
   * footer leaves the screen unchanged.
   */
  void switchFooterView(boolean progressVisible) {
    final Optional<View> parent = findViewOptional(IdRes.footer_section);
    if (!parent.isPresent()) {
      return;
    }
    final ViewSwitcher switcher = (ViewSwitcher) parent.get();
    int currentDisplayedView = switcher.getCurrentView().getId();

    if (progressVisible && currentDisplayedView != IdRes.progress_section) {
      switcher.showNext();
    } else if (!progressVisible && currentDisplayedView != IdRes.app_install_button) {
      switcher.showPrevious();
    }
  }

  /**
   * Creates the listener and progress tracker for this update and registers the listener so final
   * state changes of the same update come back to this activity.
   */
  void onUpdateInfoChanged(UpdateInfo info) {
    if (shouldUseLegacyFlow()) {
      redirectToInstalledApp(
          info.getPackageName(),
          getIntentParam(getIntent(), WebInstallContract.fallbackKey));
    } else {
      // Subscribe to the updates
      updateListener = new ReleaseUpdateListener(info);
      // The tracker drives progressController, so onCreate must have reached the install path
      // before this runs.
      progressTracker = progressTrackerFactory.get().create(info);
      progressTracker.startTrackingChanges(progressController);
      updateSubscription = progressTracker;
      updateManager.get().addListener(updateListener);
    }
  }

  void showUpdateNotification(long updateId, String appName) {
    // Show the notification updates
    Intent notificationLaunch = new Intent(this, InstallNotificationService.class);
    notificationLaunch.setAction("track_update");
    notificationLaunch.putExtra(
        "package_name",
        getPackageNameFromIntent(getIntent()));
    notificationLaunch.putExtra(
        "app_name",
        appName);
    notificationLaunch.putExtra(
        "app_icon", -1);
    notificationLaunch.putExtra(
        "notif_icon",
        android.R.drawable.stat_sys_download_done);
    notificationLaunch.putExtra(
        "update_id",
        updateId);
    InstallNotificationService.startForegroundServiceSafely(this, notificationLaunch, errorReporter.get());
  }

  /**
   * Ignores a null info; any other call detaches the listener and tracker, even when the state is
   * not final.
   */
  void onUpdateStateChanged(UpdateInfo info) {
    if (info == null) {
      return;
    }

    detachUpdateListener();
    final UpdateState state = info.getState();
    // Every final state switches the display to COMPLETED; SUCCESS opens the app, FAILED restores
    // the install button and goes to the fallback URL, and CANCELED only restores the button and
    // keeps the activity open.
    if (state.isFinal()) {
      // Update the state
      progressDisplayHelper.get().setMode(Mode.COMPLETED);

      // The update reached the final state
      if (state == UpdateState.SUCCESS) {
        // open the updated app
        redirectToInstalledApp(
            getPackageNameFromIntent(getIntent()),
            getIntentParam(getIntent(), WebInstallContract.fallbackKey));
      } else if (state == UpdateState.FAILED) {
        // show back buttons
        switchFooterView(false);

        // The update failed so redirect to the fallback URI specified...
        fallbackToWeb(
            getIntentParam(getIntent(), WebInstallContract.fallbackKey),
            "Update failed");

      } else if (state == UpdateState.CANCELED) {
        // show back buttons
        switchFooterView(false);
      }
    }
  }

  /**
   * Stops the tracker, unregisters the listener, then shuts down and clears the subscription, so
   * no further progress or state changes reach this activity.
   */
  private void detachUpdateListener() {
    if (progressTracker != null) {
      progressTracker.stopTrackingChanges();
    }
    updateManager.get().removeListener(updateListener);
    releaseSubscription();
  }

  /**
   * Clearing the field after onShutdown lets a repeated call do nothing.
   */
  private void releaseSubscription() {
    if (updateSubscription != null) {
      updateSubscription.onShutdown();
      updateSubscription = null;
    }
  }

  /* package */ final void logUpdateInfos(String eventName, String message, Set<UpdateInfo> infos) {
    // Appends each info's toString without separators, so two infos give a message of the form
    // "message: 2: " followed by both strings joined together; a null set logs nothing.
    if (infos == null) {
      return;
    }

    StringBuffer b = new StringBuffer();
    for (UpdateInfo info : infos) {
      b.append(info.toString());
    }

    errorReporter.get().logWarning(eventName, message + ": " + infos.size() + ": " + b.toString());
  }

  /**
   * An extra wins over the data URI: with no token extra and data ?token=abc the result is "abc";
   * null when neither has the key.
   */
  static String getIntentParam(Intent intent, String name) {
    String value = intent.getStringExtra(name);
    if (value == null && intent.getData() != null) {
      value = intent.getData().getQueryParameter(name);
    }
    return value;
  }

  /**
   * Tries the package name key in extras and query, then only the id extra; the id key is never
   * read from the data URI.
   */
  static String getPackageNameFromIntent(Intent intent) {
    String value = getIntentParam(intent, WebInstallContract.packageNameKey);
    if (value != null) {
      return value;
    }

    return intent.getStringExtra(WebInstallContract.idKey);
  }

  /**
   * Watches one update by id and, once that update reports a final state, posts a
   * DeferredInstallTask to the UI executor; creation, module changes and deletion are ignored.
   */
  class ReleaseUpdateListener implements UpdateInfoListener {

    UpdateInfo updateInfo;
    /**
     * Reference to the enclosing activity held by the listener.
     */
    final WebInstallActivity activity = WebInstallActivity.this;

    private ReleaseUpdateListener(UpdateInfo updateInfo) {
      this.updateInfo = updateInfo;
    }

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {

    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> set) {
      // Pass messages relevant to the underlying updateInfo
      if (this.updateInfo.getUpdateId() == updateInfo.getUpdateId() && updateInfo.isFinal()) {

        // Other updates and non-final changes of this one are ignored, so the task is posted only
        // when this update reaches a final state.
        executorService.get().execute(new DeferredInstallTask(this));
      }
    }

    @Override
    public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo updateModuleInfo, Set<String> set) {

    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {

    }
  }

  /**
   * Checks the package's signature hash, as reported by PackageEnumerator, against
   * FirstPartyPackageChecker.
   */
  private boolean isFirstPartyPackage(String pkgName) {
    String signatureHash = packageEnumerator.get().getSignatureHash(pkgName);
    return firstPartyWhitelist.get().isFirstPartySignature(signatureHash);
  }

  /**
   * Builds the event only when the logger says it is sampled; unsampled events are dropped without
   * adding parameters or logging.
   */
  private void logAnalyticsEvent(
      EventType eventType,
      ImmutableMap<String, String> params) {
    EventBuilder logger = analyticsLogger.get().log(eventType);
    if (logger.isSampled()) {
      Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        logger.addParam(entry.getKey(), entry.getValue());
      }
      logger.log();
    }
  }

  /**
   * Maps null to "" so values can go into an ImmutableMap.
   */
  private String nullToEmpty(String s) {
    return s == null ? "": s;
  }

  private boolean shouldUseLegacyFlow() {
    return false;
  }

  /**
   * Dismissing the progress display and retrying need no handling here; onCancelRequested is the
   * only InstallProgressListener callback that acts.
   */
  @Override
  public void onCancelDismiss() {
  }

  @Override
  public void onRetryClicked() {
  }

}
