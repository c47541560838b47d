/*
 * Intent service that keeps App Manager's dogfooder credentials in SharedPreferences in line with
 * the session of the app in DebugFlags.FACEBOOK_PACKAGE. The actions "logged_in", "logged_out" and
 * "login_checkpoint" route to handleLogin, handleLogout and checkLoginStatus. performSso always
 * clears the stored uid, token and timestamp first. It then writes them back only after the fb4a
 * token has been exchanged through ApiMethodCaller, the uids match, and the account passes the
 * trusted-dogfooder check. Employee login is detected from the enabled state of a marker receiver
 * in the fb4a package. Any Throwable raised while handling an action is reported instead of
 * propagated.
 */
package com.facebook.oxygen.appmanager.sso;

import com.facebook.bindings.BindingIds;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.facebook.analytics2.logger.LoggerSettings;
import com.facebook.common.build.DebugFlags;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.executors.ForNonUiThread;
import com.facebook.oxygen.appmanager.common.helper.AppManagerHelper;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;
import com.facebook.oxygen.appmanager.common.prefs.SharedPreferencesProvider;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.oxygen.appmanager.common.system.PackageManagerProvider;
import com.facebook.oxygen.appmanager.sso.method.SsoAuthMethod;
import com.facebook.oxygen.appmanager.sso.method.SsoAuthResult;
import com.facebook.oxygen.appmanager.sso.method.TrustedDogfooderMethod;
import com.facebook.oxygen.preloads.integration.permissions.SsoPermissions;
import com.facebook.preloads.platform.common.secret.Secret;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONException;

public class SsoService extends BaseIntentService {
  static final Class<?> logTag = SsoService.class;

  @Inject
  SsoSessionInfoFetcher sessionProvider;
  @Inject
  Provider<TrustedDogfooderMethod> dogfooderIds;
  @Inject
  Provider<SsoAuthMethod> tokenProvider;
  @Inject
  PackageManager packageManager;
  @Inject
  SharedPreferences preferences;
  @Inject
  ErrorReporter errorReporter;
  @Inject
  Clock clock;
  @Inject
  AnalyticsLogger analyticsLogger;
  /**
   * This handler is passed as the scheduler for the ordered broadcast, so ProcessCheckReceiver's
   * result callback runs on it.
   */
  @Inject
  @ForNonUiThread
  Handler handler;
  @Inject
  AppManagerHelper sessionManager;
  @Inject
  ApiMethodCaller authHttpClient;
  @Inject
  RestrictedModeController restrictedModeChecker;

  public SsoService() {
    super("AppManagerSsoService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The service is its own Context for the locator lookup. All twelve fields are set in a single
    // setDependencies call.
    injectMembers(SsoService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This call sits outside the try, so a failure here is not reported with FAILED_TO_HANDLE and
    // propagates from onHandleIntent.
    sessionManager.initialize();
    // The catch covers the IOException and JSONException thrown by the network calls, as well as
    // runtime errors. Any of them leaves whatever state the failing step reached, which after
    // performSso has begun is cleared credentials.
    try {
      if ("logged_in".equals(intent.getAction())) {
        handleLogin();
      } else if ("logged_out".equals(intent.getAction())) {
        handleLogout();
      } else if ("login_checkpoint".equals(intent.getAction())) {
        checkLoginStatus();
      } else {
        // A null action also lands here, because each comparison calls equals on the literal.
        errorReporter.warn(SsoErrorTags.UNKNOWN_ACTION, "Unknown action: " + intent);
      }
    } catch (Throwable t) {
      errorReporter.report(SsoErrorTags.FAILED_TO_HANDLE, "Failed to handle " + intent, t);
    }
  }

  /**
   * Perform SSO and store dogfooder credentials.
   */
  private void handleLogin() throws IOException, JSONException {
    DebugLogger.debug(logTag, "Handling fb4a login event.");
    // State is cleared before the employee check, so even a rejected non-employee login wipes the
    // stored credentials.
    clearDogfooderState();
    if (!isEmployeeLoggedIn()) {
      DebugLogger.error(logTag, "Received a login event for a non-employee login. Ignoring.");
      errorReporter.report(SsoErrorTags.REJECTED_LOGIN, "Non-employee login.");
    } else {
      // fetchSessionInfo's result goes straight to performSso, which reports a null session as
      // NULL_SESSION.
      performSso(sessionProvider.fetchSessionInfo(DebugFlags.FACEBOOK_PACKAGE));
    }
  }

  /**
   * Remove all dogfooder-related preferences.
   */
  private void handleLogout() {
    DebugLogger.debug(logTag, "Handling fb4a logout event.");
    clearDogfooderState();
  }


  /**
   * Check fb4a's login status. Clears the dogfooder state if no employee is logged in. Performs
   * SSO if App Manager has no access token or the token is too old; otherwise asks fb4a whether
   * it is running.
   */
  private void checkLoginStatus() throws IOException, JSONException {
    DebugLogger.debug(logTag, "Handling fb4a login status check:");
    if (!isEmployeeLoggedIn()) {
      DebugLogger.debug(logTag, "  not an employee.");
      clearDogfooderState();
    } else {
      // Either check alone forces SSO. Example: a stored token whose timestamp is eight days old
      // passes isLoggedIntoAppManager but fails isTokenExpired, so forceSso becomes true.
      boolean forceSso = false;
      if (!isLoggedIntoAppManager()) {
        DebugLogger.debug(logTag, "  employee logged into fb4a; not logged into appmanager.");
        forceSso = true;
      }

      if (isTokenExpired()) {
        DebugLogger.debug(logTag, "  dogfooder token is to old; force sso again.");
        forceSso = true;
      }

      if (forceSso) {
        DebugLogger.debug(logTag, "Forcing SSO.");
        performSso(sessionProvider.fetchSessionInfo(DebugFlags.FACEBOOK_PACKAGE));
      } else {
        DebugLogger.debug(logTag, "  employee logged into fb4a; checking if fb4a is running...");
        // The broadcast goes only to the fb4a package, and only receivers holding the dogfooding
        // permission get it. It starts with RESULT_OK and no data or extras. The outcome is
        // delivered later to ProcessCheckReceiver on handler, so this method returns before the
        // check finishes.
        ProcessCheckReceiver checkoutReceiver = new ProcessCheckReceiver(this);
        Intent checkoutIntent = new Intent("com.facebook.oxygen.preloads.integration.dogfooding.PROCESS_RUNING");
        checkoutIntent.setPackage(DebugFlags.FACEBOOK_PACKAGE);
        sendOrderedBroadcast(
            checkoutIntent,
            SsoPermissions.PERMISSION_INTEGRATION_DOGFOODING,
            checkoutReceiver,
            handler,
            Activity.RESULT_OK,
            null,
            null);
      }
    }
  }

  /**
   * Checks that the stored dogfooder uid still matches fb4a's session, performing SSO again if not.
   */
  final void verifyEmployeeSession() throws IOException, JSONException {
    DebugLogger.debug(logTag, "  employee logged into fb4a");
    SsoSessionInfo session = sessionProvider.fetchSessionInfo(DebugFlags.FACEBOOK_PACKAGE);
    // A null session clears the stored credentials and is reported. No SSO is attempted in that
    // case.
    if (session == null) {
      clearDogfooderState();
      DebugLogger.error(logTag, "  failed to retrieve sso session info from fb4a.");
      errorReporter.report(SsoErrorTags.NULL_SESSION, "fb4a session is null");
    } else if (!StringUtils.equal(preferences.getString("app_manager/dogfooder/uid", null),
        session.userId)) {
      // A missing stored uid reads as null, which also counts as a mismatch. performSso reuses the
      // session already fetched here instead of fetching it again.
      DebugLogger.error(logTag, "  fb4a and appmanager have different uids.");
      clearDogfooderState();
      performSso(session);
    } else {
      DebugLogger.debug(logTag, "Login status check complete.");
    }
  }

  /**
   * Perform SSO workflow to enable Dogfooder mode.
   *
   * @param session fb4a's session.
   * @return whether authentication succeeded.
   */
  private boolean performSso(@Nullable SsoSessionInfo session) throws IOException, JSONException {
    // success turns true only in the innermost branch. Every other path returns false with the
    // credentials cleared.
    boolean success = false;
    // Clearing before validation means each failure branch below leaves no stale uid or token
    // behind.
    clearDogfooderState();
    // Restricted mode is checked before the session, and is reported through restrictedModeChecker
    // rather than errorReporter.
    if (restrictedModeChecker.isRestricted()) {
      restrictedModeChecker.reportRestrictedEvent("sso", "sso auth");
      DebugLogger.error(logTag, "Sso failed: application is in restricted mode.");
    } else if (session == null) {
      DebugLogger.error(logTag, "Sso failed: session is null");
      errorReporter.report(SsoErrorTags.NULL_SESSION, "fb4a session is null");
    } else {
      final String uid = session.userId;
      final Secret accessToken = session.accessToken;
      // StringUtils.isEmpty rejects both null and empty uids. Secret.isNullOrEmpty plays the same
      // role for the token.
      if (StringUtils.isEmpty(uid)) {
        DebugLogger.error(logTag, "Sso failed: fb4a uid is null");
        errorReporter.report(SsoErrorTags.INVALID_SESSION, "Sso session has null uid.");
      } else if (Secret.isNullOrEmpty(accessToken)) {
        DebugLogger.error(logTag, "Sso failed: fb4a access token is null");
        errorReporter.report(SsoErrorTags.INVALID_SESSION, "Sso session has null access token.");
      } else {
        // This is a network call. An IOException or JSONException here leaves the state cleared
        // and reaches the catch in onHandleIntent.
        SsoAuthResult dogfooderCredentials = exchangeToken(accessToken);
        String appManagerUid = dogfooderCredentials.uid;
        Secret appManagerToken = dogfooderCredentials.accessToken;
        // The uid returned by the exchange must equal fb4a's uid. Otherwise nothing is stored.
        if (!StringUtils.equal(uid, appManagerUid)) {
          DebugLogger.error(logTag, "Sso failed: fb4a uid and appmanager uid are different.");
          errorReporter.report(SsoErrorTags.INVALID_SESSION, "Uid mismatch.");
        } else if (!isTrustedDogfooder(appManagerToken)) {
          DebugLogger.error(logTag, "Sso failed: appamanger uid is not a trusted dogfooder.");
          errorReporter.report(SsoErrorTags.REJECTED_LOGIN, "Not a trusted dogfooder: "
              + appManagerUid);
        } else {
          // Credentials are committed before the analytics upload is requested. Success is
          // recorded only after both steps.
          storeDogfooderCredentials(appManagerUid, appManagerToken);
          flushAnalytics(appManagerUid);
          success = true;
          DebugLogger.debug(logTag, "Sso success for uid %s.", appManagerUid);
        }
      }
    }
    return success;
  }

  private boolean isEmployeeLoggedIn() {
    // There are two candidate marker components. The SDK one is queried only if querying the
    // preloads one throws.
    ComponentName preloads = new ComponentName(
        DebugFlags.FACEBOOK_PACKAGE,
        "com.facebook.oxygen.preloads.integration.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver");
    ComponentName sdk = new ComponentName(
        DebugFlags.FACEBOOK_PACKAGE,
        "com.facebook.oxygen.appmanager.sdk.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver");
    boolean isEnabled = false;
    try {
      // Android's getComponentEnabledSetting throws IllegalArgumentException for an unknown
      // component. Only an explicit ENABLED state counts here, so DEFAULT or DISABLED returns
      // false. A preloads marker that exists but is disabled also returns false without the SDK
      // marker being consulted.
      int state = packageManager.getComponentEnabledSetting(preloads);
      isEnabled = (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    } catch (IllegalArgumentException e) {
      // The preloads marker receiver is unknown; fall back to the SDK's receiver.
      try {
        int sdkState = packageManager.getComponentEnabledSetting(sdk);
        isEnabled = (sdkState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
      } catch (IllegalArgumentException e_sdk) {
        // Neither marker receiver is known.
        return false;
      }
    }
    return isEnabled;
  }

  private boolean isLoggedIntoAppManager() {
    // A stored empty string counts as not logged in, just like a missing key.
    return !StringUtils.isEmpty(preferences.getString("app_manager/dogfooder/access_token", null));
  }

  private boolean isTokenExpired() {
    // A missing timestamp reads as 0, so clock.now() minus 0 exceeds the window and the token
    // counts as expired. 604800000 ms is 7 × 24 × 3600 × 1000. Example: stored at T and checked at
    // T plus 8 days, 691200000 is greater than 604800000, so the method returns true.
    long lastUpdated = preferences.getLong("app_manager/dogfooder/access_token_timestamp", 0);
    // Tokens older than seven days are considered expired.
    if (clock.now() - lastUpdated > 604800000L) {
      return true;
    }
    return false;
  }

  /**
   * All three keys are removed in one editor and committed together, so the uid, token and
   * timestamp are dropped as a unit.
   */
  private void clearDogfooderState() {
    // Note: this method is performed via commit(), and thus SYNCHRONOUSLY.
    preferences
       .edit()
       .remove("app_manager/dogfooder/access_token")
       .remove("app_manager/dogfooder/uid")
       .remove("app_manager/dogfooder/access_token_timestamp")
       .commit();
  }

  /**
   * The timestamp comes from the same clock that isTokenExpired reads, so the seven-day window
   * starts when the credentials are stored. The token is unwrapped to plain text for storage.
   */
  private void storeDogfooderCredentials(String uid, Secret accessToken) {
    preferences
       .edit()
       .putString("app_manager/dogfooder/uid", uid)
       .putString("app_manager/dogfooder/access_token", accessToken.unwrap(Secret.RedactionReason.of("Storing in private storage")))
       .putLong("app_manager/dogfooder/access_token_timestamp", clock.now())
       .commit();
  }

  private SsoAuthResult exchangeToken(Secret accessToken)
      throws IOException, JSONException {
    // A fresh SsoAuthMethod is taken from the provider on each call. The caller supplies the token
    // as the request argument.
    return authHttpClient.execute(tokenProvider.get(), accessToken);
  }

  private boolean isTrustedDogfooder(Secret accessToken)
      throws IOException, JSONException {
    // Returns the method's boolean result. An exception from the call propagates to performSso's
    // caller.
    return authHttpClient.execute(dogfooderIds.get(), accessToken);
  }

  private void flushAnalytics(String uid) {
    LoggerSettings anly = analyticsLogger.createSettings();
    // No upload is requested when the settings report analytics as disabled.
    if (anly.isEnabled()) {
      anly.requestUpload(1);
    }
  }

  /**
   * Package-visible setter for every injected field. The parameter order fixes the argument order
   * in injectObject.
   */
  void setDependencies(
      SsoSessionInfoFetcher sessionProvider,
      Provider<TrustedDogfooderMethod> dogfooderIds,
      Provider<SsoAuthMethod> tokenProvider,
      PackageManager packageManager,
      SharedPreferences preferences,
      ErrorReporter errorReporter,
      Clock clock,
      AnalyticsLogger analyticsLogger,
      Handler handler,
      AppManagerHelper sessionManager,
      ApiMethodCaller authHttpClient,
      RestrictedModeController restrictedModeChecker) {
    this.sessionProvider = sessionProvider;
    this.dogfooderIds = dogfooderIds;
    this.tokenProvider = tokenProvider;
    this.packageManager = packageManager;
    this.preferences = preferences;
    this.errorReporter = errorReporter;
    this.clock = clock;
    this.analyticsLogger = analyticsLogger;
    this.handler = handler;
    this.sessionManager = sessionManager;
    this.authHttpClient = authHttpClient;
    this.restrictedModeChecker = restrictedModeChecker;
  }

  private static <T extends Context> void injectMembers(Class<T> type, T instance) {
    injectObject(type, instance, instance);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    SsoService instance_ = (SsoService) instance;
    // The arguments must line up with the setDependencies parameters. The two Provider arguments
    // are passed through without calling get, so method instances are created later, on each
    // exchangeToken or isTrustedDogfooder call.
    instance_.setDependencies((SsoSessionInfoFetcher) InjectorRegistry.getInstance(BindingIds.BindingKeys.SSO_SESSION_INFO_FETCHER, injector), InjectorRegistry.getProvider(BindingIds.BindingKeys.TRUSTED_DOGFOODER_METHOD, injector), InjectorRegistry.getProvider(BindingIds.BindingKeys.SSO_AUTH_METHOD, injector), (PackageManager) PackageManagerProvider.get(injector), (SharedPreferences) SharedPreferencesProvider.get(injector), (ErrorReporter) ErrorReporterFactory.get(injector), (Clock) InjectorRegistry.getInstance(BindingIds.BindingKeys.CLOCK, injector), (AnalyticsLogger) InjectorRegistry.getInstance(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injector), (Handler) InjectorRegistry.getInstance(BindingIds.BindingKeys.backgroundHandler, injector), (AppManagerHelper) AppManagerHelper.get(injector), (ApiMethodCaller) InjectorRegistry.getInstance(BindingIds.BindingKeys.GATEKEEPER_FETCHER, injector), (RestrictedModeController) InjectorRegistry.getInstance(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injector));
  }
}
