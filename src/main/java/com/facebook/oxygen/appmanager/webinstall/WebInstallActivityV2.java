package com.facebook.oxygen.appmanager.webinstall;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.facebook.secure.uri.SecureUri;
import com.facebook.url.FacebookUrlChecker;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Handles web install deep links: validates the request and either launches
 * the stub installer or falls back to opening the link's URL.
 */
public class WebInstallActivityV2 extends AuditedFragment {
  /**
   * Obtained from GlobalInjector, unlike the other dependencies, which are bound to this activity.
   * It supplies the install mode and the control-group flag, and it runs the fallback task.
   */
  private final Lazy<WebInstallManager> componentState =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.WEB_INSTALL_MANAGER);

  final Lazy<ActivityNavigator> activityLauncher =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);

  private final Lazy<PackageManager> packageManager =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);

  private final Lazy<AnalyticsLogger> analyticsLogger =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.EVENT_LOGGER, this);

  private final Lazy<WebInstallGate> autoStartGate =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.WEB_INSTALL_GATE, this);

  private final Lazy<ErrorLogger> errorReporter =
    InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);

  private String referrer;
  private String packageName;
  private boolean autoStart;
  private String upsellId;
  private String impressionId;
  private String useOpenSso;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handleIntent(getIntent());
  }

  /**
   * The checks run in a fixed order, and the first one that fails decides the reason logged with
   * the fallback. An intent without data returns before any check or log.
   */
  private void handleIntent(Intent intent) {
    final Uri uri = intent.getData();
    if (uri == null) {
      return;
    }

    // parse the query parameters to capture the link source,
    // redirect_url param, and impression_id param
    parseRedirectParams(uri);

    // If the app is already installed, just open the fallback url.
    if (isAlreadyInstalled()) {
      // This must run after parseRedirectParams, because that call is what sets packageName.
      openFallback(uri, "First party package already installed");
      return;
    }

    // This depends on the referrer parsed above. When the install mode is anything other than
    // "all", a link without a link source always falls back.
    if (isReferrerAllowed() == false) {
      openFallback(uri, "Referrer mismatch");
      return;
    }

    // Devices in the control group get the fallback url.
    if (componentState.get().isAppLinkEnabled() == true) {
      // The "Control group" reason is logged whenever the manager reports app links as enabled.
      openFallback(uri, "Control group");
      return;
    }

    // Otherwise, only allow installing first party packages and
    // fallback for unrecognized packages.
    if (FirstPartyPackages.firstPartyPackages.contains(packageName) == false) {
      // Unknown or missing package name, using fallback.
      openFallback(uri, "Missing Parameters");
      return;
    }

    // ImmutableMap.of rejects null values, which is why each field is wrapped in notNullString.
    logEvent(
      WebInstallAnalyticsEvents.onCreateEvent,
      ImmutableMap.of(
      "packageName",
      notNullString(this.packageName),
      "url",
      notNullString(uri.toString()),
      "referrer", // The referrer Params
      notNullString(this.referrer)));

    launchStubInstall();
  }

  /**
   * Opens the given fallback url if the Play Store is available
   * and the url is allowed.
   */
  private void openFallback(Uri targetUri, String reason) {
    // If Play Store is not installed, no fallback is available
    if (!isPlayStoreEnabled()) {
      // Without an enabled Play Store the activity ends here, and no event or warning is logged.
      finish();
      return;
    }

    if (targetUri == null) {
      errorReporter.get().logWarning("WebInstallActivityV2.OPEN_FALLBACK_FAILED", "Fallback url is null.");
      finish();
      return;
    }

    final String targetUriString = targetUri.toString();

    // This is logged before the allow-list check, so a URL that is then rejected still produces a
    // fallback event with this reason.
    logEvent(
      WebInstallAnalyticsEvents.openFallbackUrlEvent,
      ImmutableMap.of("url",
        notNullString(targetUriString),
        "reason",
        reason));

    if (!isFallbackAllowed(targetUri)) {
      errorReporter.get().logWarning("WebInstallActivityV2.FALLBACK_NOT_WHITELISTED", "Fallback url not whitelisted: " + targetUriString);
      finish();
      return;
    }

    // Every exit path of this method finishes the activity, so the screen never stays open after a
    // fallback decision.
    componentState.get().runAndRefresh(new OpenUriV2Task(this, targetUri));
    finish();
  }

  /* ~~ Fallback redirect helpers ~~ */

  /**
   * Verifies that the given URI is an https URI that is either
   * a first-party URL or a Play Store details URL.
   */
  private boolean isFallbackAllowed(Uri targetUri) {
    // The scheme is checked first, so an http URL is refused even when its host or Play path would
    // be allowed.
    if (FacebookUrlChecker.isHttpsUri(targetUri) == false) {
      return false;
    }

    if (FacebookUrlChecker.isFacebookUri(targetUri)) {
      return true;
    }

    return isPlayStoreUrl(targetUri);
  }

  /**
   * Checks if the given URL matches the expected
   * parameters of a Play Store URL.
   */
  private boolean isPlayStoreUrl(Uri uri) {
    // Host and path must match exactly, ignoring case. The query is not checked, so any app id
    // passes.
    return "play.google.com".equalsIgnoreCase(uri.getHost()) &&
      "/store/apps/details".equalsIgnoreCase(uri.getPath());
  }

  /**
   * Search an intent data for the "redir_url" param
   * referencing a forwarding URL and parse link
   * params.
   *  @param sourceUri source redirect
   */
  private void parseRedirectParams(Uri sourceUri) {
    // Only links that carry redir_url fill the fields below. Without it every field keeps its
    // value, which on a fresh activity is null or false.
    final String redirect =
      sourceUri != null ? sourceUri.getQueryParameter("redir_url") : null;

    if (redirect == null) {
      // Not in the redirect flow, nothing to parse.
      return;
    }

    Uri intentUri;
    try {
      // A SecurityException means the redirect was refused, and then no field is set.
      intentUri = SecureUri.parse(redirect);

    } catch (SecurityException ex) {
      errorReporter.get().logWarning("WebInstallActivityV2.PARSE_PARAMETERS_FAILED", "Failed parse redirect url");
      return;
    }

    // The link source is read from the nested redirect first, then from the outer link's
    // referrer_params.
    referrer = intentUri.getQueryParameter("referrer_params[link_source]");

    if (referrer == null) {
      referrer = sourceUri.getQueryParameter("referrer_params");
    }

    // package id is in the query params of the redirect link
    packageName = intentUri.getQueryParameter("id");

    // The package id uses the same precedence: redirect first, outer link second.
    if (packageName == null) {
      packageName = sourceUri.getQueryParameter("id");
    }

    // This is read from the outer link only. A value of "false" or "0" gives false, any other
    // present value gives true, and a missing parameter gives false.
    autoStart = sourceUri.getBooleanQueryParameter("auto_start", false);
    // These three come only from the redirect and stay null when it lacks them.
    impressionId = intentUri.getQueryParameter("impression_id");
    upsellId = intentUri.getQueryParameter("upsell_id");
    useOpenSso = intentUri.getQueryParameter("use_open_sso");
  }

  /**
   * Launches the stub installer activity with the parsed
   * link parameters and finishes this activity.
   */
  private void launchStubInstall() {
    final Intent installerIntent = new Intent();

    installerIntent.setClass(this, StubInstallActivity.class);

    installerIntent.putExtra("package_name", this.packageName);
    installerIntent.putExtra("referrer", this.referrer);
    // Example: upsell id u1 and impression id i9 give
    // app_growth_upsell_id=u1&app_growth_impression_id=i9.
    installerIntent.putExtra("sso_referrer", StringFormatUtil.formatStrLocaleSafe(
      "app_growth_upsell_id=%s&app_growth_impression_id=%s",
      this.upsellId,
      this.impressionId));
    installerIntent.putExtra("post_install_sso", this.useOpenSso);

    // Both the link flag and the gate must be true, otherwise neither extra is added. This means
    // auto_start_install is always true when present.
    if (autoStart && autoStartGate.get().isWebInstallEnabled()) {
      // The sender is built with FLAG_ONE_SHOT and request code 0, so it can be used only once.
      installerIntent.putExtra("intent_sender", this.createSenderIntent());
      installerIntent.putExtra("auto_start_install", autoStart);
    }

    activityLauncher.get().startOwnActivity(WebInstallActivityV2.this, installerIntent);
    finish();
  }

  /**
   * Checks whether a build of the package with a version code
   * above 1 is already installed on the device.
   */
  private boolean isAlreadyInstalled() {
    PackageInfo info;
    try {
      info = packageManager.get().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }

    // A version code of 0 or 1 counts as not installed. For example, a package at versionCode 1
    // still goes through the install flow.
    return info.versionCode > 1;
  }

  /**
   * Logs the given event with the given string parameters, if the event is enabled.
   */
  private void logEvent(EventType analyticsEvent, ImmutableMap<String, String> paramValues) {
    EventBuilder logger = this.analyticsLogger.get().log(analyticsEvent);
    // The parameters are copied and sent only when the event is enabled. A disabled event is
    // dropped silently.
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
   * Checks if the Play store app is installed and enabled in the device.
   */
  private boolean isPlayStoreEnabled() {
    try {
      // A Play Store that is installed but disabled counts as unavailable.
      ApplicationInfo info = packageManager.get().getApplicationInfo("com.android.vending", 0);
      return info.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Checks if the given referrer is allowed by comparing it with
   * the component's install mode value (or "all").
   */
  private boolean isReferrerAllowed() {
    final String installMode = componentState.get().getWebInstallMode();
    final WebInstallManager manager = componentState.get();

    // installMode is dereferenced, so the manager must never return null. "all" admits any
    // referrer, including none. Any other mode needs an exact, case-sensitive match, and a null
    // referrer never matches.
    if (installMode.equals("all")) {
      return true;
    }
    return installMode.equals(referrer);
  }

  private IntentSender createSenderIntent() {
    return SecurePendingIntent.newBuilder()
      .setNoIntent()
      .getPendingIntent(this, 0, PendingIntent.FLAG_ONE_SHOT)
      .getIntentSender();
  }

  private String notNullString(String value) {
    return value == null ? "" : value;
  }
}
