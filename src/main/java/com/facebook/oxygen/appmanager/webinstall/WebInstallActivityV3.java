/*
 * Abstract base for deep-link install activities. On create, the subclass first sets up its views.
 * If a build of the package with version code above 1 is present, its launcher activity is opened.
 * Otherwise the link parameters are read from the intent URI, and the stub installer is started
 * with them when the subclass allows the install; if not, the user is redirected to a sideload
 * page or Google Play. Every path ends with finish(). packageName is never read from the URI here,
 * so it holds whatever was assigned before startFlow runs.
 */
package com.facebook.oxygen.appmanager.webinstall;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;

import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosState;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.appmanager.ui.landing.StubRedirectManager;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Base activity for web install deep links: opens the app if it is already
 * installed, otherwise launches the stub installer or redirects to the
 * fallback page.
 */
public abstract class WebInstallActivityV3 extends AuditedFragment {
  private final Lazy<ActivityNavigator> activityLauncher =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);

  private final Lazy<PackageManager> packageManager =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Lazy<ErrorLogger> errorReporter =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);

  private final Lazy<LauncherIntentProvider> defaultActivityResolver =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.LAUNCHER_INTENT_PROVIDER, this);

  private final Lazy<StubRedirectManager> stubRedirectManager =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.STUB_REDIRECT_MANAGER, this);

  private final Lazy<WebInstallGate> autoStartGate =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.WEB_INSTALL_GATE, this);

  private final Lazy<AnalyticsLogger> analyticsLogger =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.EVENT_LOGGER, this);

  private final Lazy<EarlyTosState> tosGate =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.EARLY_TOS_STATE, this);

  /**
   * These three are protected so subclasses can read or set them; the private fields below are
   * filled only by readQueryParams.
   */
  protected String linkSource;
  protected String packageName;
  protected String impressionId;

  private String ssoEnabled;
  private String installMethod;
  private String installReferrer;
  private String tosDesign;
  private boolean autoStart;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initViews runs before startFlow, so anything a subclass prepares there is in place before
    // isAlreadyInstalled and isInstallAllowed are consulted.
    initViews();
    startFlow();
  }

  private void startFlow() {
    final Uri uri = getIntent().getData();

    // If the app is already installed, open it instead of installing.
    if (isAlreadyInstalled()) {
      // readQueryParams has not run on this path, so installMethod is still null and any fallback
      // taken inside launchDefaultActivity goes to Google Play rather than the sideload page.
      launchDefaultActivity();
      return;
    }

    // Read and store the parameters from the web url
    readQueryParams(uri);

    // Called after readQueryParams, so a subclass may base its decision on linkSource or
    // impressionId.
    if (!isInstallAllowed()) {
      // redirectToFallback does not finish the activity itself, so finish() is called here to
      // close it.
      redirectToFallback();
      finish();
      return;
    }

    launchStubInstall();
  }

  /**
   * Called from onCreate before the install flow starts.
   */
  protected abstract void initViews();

  /**
   * Whether the install may proceed; otherwise the user is redirected
   * to the fallback page.
   */
  protected abstract boolean isInstallAllowed();

  /**
   * Read link parameters from url query parameters
   */
  private void readQueryParams(Uri uri) {
    // Missing parameters leave these fields null; notNullString turns them into empty strings for
    // analytics, while the installer intent receives them as null extras.
    linkSource = uri.getQueryParameter("link_source");
    ssoEnabled = uri.getQueryParameter("sso_enabled");
    installReferrer = uri.getQueryParameter("install_referrer");
    installMethod = uri.getQueryParameter("install_method");
    // A missing auto_start gives false; Uri.getBooleanQueryParameter also reads "false" or "0" as
    // false and any other value as true.
    autoStart =
      uri.getBooleanQueryParameter("auto_start", false);
    tosDesign = uri.getQueryParameter("tos_design");
    impressionId = uri.getQueryParameter("impression_id");
  }

  /**
   * Launches the stub installer activity with the parsed
   * link parameters and finishes this activity.
   */
  protected void launchStubInstall() {
    final Intent installerIntent = new Intent();

    installerIntent.setClass(this, StubInstallActivity.class);

    installerIntent.putExtra("package_name", packageName);
    installerIntent.putExtra("referrer", linkSource);
    installerIntent.putExtra("post_install_sso", ssoEnabled);

    // Auto start needs both the link flag and the gate; only then does the installer get a
    // one-shot IntentSender and auto_start_install, which is always true when it is set.
    if (autoStart && autoStartGate.get().isWebInstallEnabled()) {
      installerIntent.putExtra("intent_sender", this.createSenderIntent());
      installerIntent.putExtra("auto_start_install", autoStart);
    }

    installerIntent.putExtra("sso_referrer", installReferrer);
    installerIntent.putExtra("tos_ui_design", tosDesign);

    // Logged before the installer starts, with null link values sent as empty strings.
    logEvent(WebInstallAnalyticsEvents.onCreateEvent,
      ImmutableMap.of(
        "packageName",
        notNullString(packageName),
        "referrer", // The referrer Params
        notNullString(linkSource),
        "impression_id",
        notNullString(impressionId)));

    // The TOS-shown event is logged only when no early TOS is pending for the package.
    if (!tosGate.get().isEarlyTosPending(packageName)) {
      logEvent(WebInstallAnalyticsEvents.tosShownEvent,
        ImmutableMap.of(
          "tos_design", notNullString(tosDesign)));
    }

    activityLauncher.get().startOwnActivity(this, installerIntent);
    finish();
  }

  /**
   * Checks whether a build of the package with a version code
   * above 1 is already installed on the device.
   */
  private boolean isAlreadyInstalled() {
    PackageInfo info;
    try {
      // A missing package throws NameNotFoundException, which counts as not installed; only
      // versionCode is used from the result.
      info = packageManager.get().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }

    // A version code of 1 or less counts as not installed, so a build with versionCode 1 still
    // goes through the install flow.
    return info.versionCode > 1;
  }

  private void launchDefaultActivity() {
    Optional<Intent> defaultActivityIntentOpt =
      defaultActivityResolver.get().resolveLauncherIntent(packageName);

    if (!defaultActivityIntentOpt.isPresent()) {
      // No launcher activity could be resolved for the package,
      // so redirect to the fallback page instead.
      errorReporter.get().logWarning("WebInstallActivityV3.APP_REDIRECT_FAILED",
        "Failed to resolve default activity.");
      redirectToFallback();
      finish();
      return;
    }

    Intent intent = defaultActivityIntentOpt.get();

    // NEW_TASK together with MULTIPLE_TASK starts the app in a new task of its own instead of this
    // activity's task.
    intent.setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    // A fade in and fade out replace the default transition when switching to the app.
    Bundle animationBundle = ActivityOptionsCompat.makeCustomAnimation(this,
      android.R.anim.fade_in, android.R.anim.fade_out).toBundle();

    // The result of tryStartActivity is not checked; the open event is logged and the activity
    // finishes either way.
    activityLauncher.get().tryStartActivity(this, intent, animationBundle);
    logEvent(WebInstallAnalyticsEvents.openInstalledAppEvent,
      ImmutableMap.of(
        "packageName", packageName,
        "impression_id", notNullString(impressionId)
        ));
    finish();
  }

  private void redirectToFallback() {
    // Fallback
    if ("sideload".equals(installMethod)) {
      stubRedirectManager.get().redirectToSideloadPage(this, packageName,
        "Web Install Control Group");
    } else {
      stubRedirectManager.get().
        redirectToGooglePlay(this, packageName, "Web Install Control Group");
    }
  }

  private IntentSender createSenderIntent() {
    // FLAG_ONE_SHOT lets the returned sender be used only once; request code 0 is passed.
    return SecurePendingIntent.newBuilder()
      .setNoIntent()
      .getPendingIntent(this, 0, PendingIntent.FLAG_ONE_SHOT)
      .getIntentSender();
  }

  /**
   * Logs the given event with the given string parameters, if the event is enabled.
   */
  private void logEvent(EventType analyticsEvent, ImmutableMap<String, String> paramValues) {
    // Parameters are added and the event is sent only when the logger reports it as sampled;
    // otherwise nothing more is done.
    EventBuilder logger = this.analyticsLogger.get().log(analyticsEvent);
    if (logger.isSampled() == true) {
      Iterator iterator = paramValues.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        logger.addParam((String) entry.getKey(), (String) entry.getValue());
      }

      logger.log();
    }
  }

  /**
   * Maps null to the empty string so every analytics parameter carries a value.
   */
  private String notNullString(String value) {
    return value == null ? "" : value;
  }
}
