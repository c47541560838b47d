/*
 * Keeps one stored SSO session in step with the employee sessions of the packages listed in the
 * auth receiver registry. Login, logout and status-check entry points decide which package should
 * own the session. authenticateSso then validates that package's session info with two remote
 * calls before it replaces the stored token, uid, package name and timestamp. For the package
 * already in use, checkSsoStatus sends an ordered broadcast, and its result comes back through
 * SsoProcessCheckReceiver, which calls verifyEmployeeUid. Collaborators are held as providers and
 * fetched with get() at each use.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.oxygen.appmanager.sso.analytics.SsoEvents;
import com.facebook.oxygen.appmanager.sso.method.SsoAuthMethod;
import com.facebook.oxygen.appmanager.sso.method.SsoAuthResult;
import com.facebook.oxygen.appmanager.sso.method.TrustedDogfooderMethod;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.preloads.integration.permissions.SsoPermissions;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.http.method.ApiMethodCaller;

import java.util.Iterator;

public class SsoSessionManager {
  private static final String TAG = "SsoSessionManager";
  /** Seven days. */
  private static final long TOKEN_EXPIRATION_MS = 604800000L;

  private final Provider<PackageManager> packageManager;
  private final Provider<SsoSessionInfoFetcher> ssoInfoProvider;
  private final Provider<DogfooderSettings> sessionStore;

  private final Provider<Handler> handler;
  private final Provider<Context> appContext;
  private final Provider<RestrictedModeController> restrictedModeManager;

  private final Provider<TrustedDogfooderMethod> ssoAuthenticator;
  private final Provider<SsoAuthMethod> ssoClient;
  private final Provider<ApiMethodCaller> httpMethodFactory;

  /**
   * Package-private so that SsoProcessCheckReceiver can report failures through the same logger.
   */
  final Provider<ErrorLogger> errorReporter;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private final Provider<NetworkExceptionManager> networkExceptionManager;

  private final Provider<AuthReceiverRegistry> packageRegistry;

  private final Provider<com.facebook.common.time.Clock> clock;

  private InjectionContext injectionContext;

  /**
   * The injector's scope is exited in finally, even if the constructor throws; arg is not used.
   */
  public static final SsoSessionManager create(InjectionContext injector, Object arg) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SsoSessionManager(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SsoSessionManager(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    appContext = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    ssoInfoProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_INFO_FETCHER, injectionContext);
    ssoAuthenticator =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.TRUSTED_DOGFOODER_METHOD, injectionContext);
    ssoClient = InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_AUTH_METHOD, injectionContext);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    sessionStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.DOGFOODER_SETTINGS, injectionContext);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, injectionContext);
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    handler = InjectorRegistry.getLazy(BindingIds.BindingKeys.uiHandler, injectionContext);
    httpMethodFactory =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.GATEKEEPER_FETCHER, injectionContext);
    restrictedModeManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    packageRegistry =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.AUTH_RECEIVER_REGISTRY, injectionContext);
    networkExceptionManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injectionContext);
  }

  /**
   * This call is used to update employee session based on login from an employee application.
   *
   * @param packageName The package name of the application.
   */
  void onLoginEvent(String packageName) {
    // Throws IllegalArgumentException for an empty or unregistered package, so none of the steps
    // below run for it.
    validatePackageName(packageName);
    String ssoPackageName = getSsoPackageName();
    DebugLogger.debug(
        TAG,
        "Handling login event: %s (current=%s)",
        packageName,
        ssoPackageName);

    // Party app can be logged in but still do not belong to an employee.
    if (!isEmployeeLoggedIn(packageName)) {
      DebugLogger.error(TAG, "  received a login event for a non-employee (ignoring)");
      errorReporter.get().logWarning("SsoSessionManager_NON_EMPLOYEE_AUTH",
          "Non-employee login: " + packageName);
      return;
    }

    // Check if it's first party app event.
    if (TextUtils.equals(ssoPackageName, packageName)) {
      DebugLogger.debug(TAG, "  login from current SSO package (force sso)");
      // The session is cleared before re-authenticating, so if authentication fails the store is
      // left empty rather than keeping the old token.
      clearSsoToken("first party login event: " + packageName);
      authenticateSso(ssoInfoProvider.get().fetchSessionInfo(packageName),
          "first party login event: " + packageName);
      return;
    }

    // Verify if the event is from a higher priority package.
    int packageComparison = packageRegistry.get().comparePackagePriority(packageName,
        ssoPackageName);
    // Only a positive comparison, meaning packageName ranks above the current owner, goes on; an
    // equal rank is ignored like a lower one.
    if (packageComparison <= 0) {
      DebugLogger.debug(TAG, "  lower priority package login event (ignoring)");
      return;
    }

    DebugLogger.debug(TAG, "  higher priority package login event (force sso)");
    String authReason = StringUtils.format(
        "higher priority package login event: was=%s, now=%s",
        ssoPackageName,
        packageName);
    // Unlike the first-party path, nothing is cleared first, so a failed switch keeps the current
    // session.
    authenticateSso(ssoInfoProvider.get().fetchSessionInfo(packageName), authReason);
  }

  /**
   * This call is used to update employee session based on logout from an employee application.
   *
   * @param packageName The package name of the application.
   */
  void onLogoutEvent(String packageName) {
    validatePackageName(packageName);
    DebugLogger.debug(TAG, "Handling first party logout event: %s", packageName);

    // Only the package that currently owns the session can end it; logouts from other packages
    // leave the store untouched.
    if (TextUtils.equals(packageName, getSsoPackageName())) {
      DebugLogger.debug(TAG, "  logout from current SSO package (clearing token)");
      clearSsoToken("first party logout event");
      // Switch to next active package.
      checkSsoStatus();
    } else {
      DebugLogger.debug(TAG, "  logout from non-current SSO package (ignoring)");
    }
  }

  /**
   * Returns its argument unchanged when both checks pass.
   */
  private String validatePackageName(String packageName) {
    if (TextUtils.isEmpty(packageName)) {
      throw new IllegalArgumentException("Missing package name for: " + packageName);
    }
    if (!packageRegistry.get().hasReceiverFor(packageName)) {
      throw new IllegalArgumentException("Incompatible package name for: " + packageName);
    }
    return packageName;
  }

  /**
   * Verifies consistency of the current sso session with the session of the package.
   */
  void checkSsoStatus() {
    DebugLogger.debug(TAG, "Handling SSO status check:");

    // Read again after the clears below, so that a cleared session no longer owns its package.
    String ssoPackage = getSsoPackageName();
    DebugLogger.debug(TAG, "  current SSO package: %s", ssoPackage);

    // Verify origin package name is specified in the sso session.
    if (hasSsoOrigin() && TextUtils.isEmpty(ssoPackage)) {
      // A non-empty token with no package name cannot be matched to any receiver below, so it is
      // dropped.
      DebugLogger.debug(TAG, "  SSO origin package name is not specified (clearing token).");
      clearSsoToken("legacy: origin package name is not specified");
    }

    // Verify the sso session is recent enough.
    if (isDogfooderTokenExpired()) {
      DebugLogger.debug(TAG, "  dogfooder token is too old (clearing token).");
      clearSsoToken("dogfooder token is too old");
    }
    // Re-read so that the loop sees an empty owner after either clear above, and switches to a
    // logged-in package.
    ssoPackage = getSsoPackageName();

    // Entries are visited in the order the registry returns them. The first logged-in entry that
    // is either the current owner or authenticates successfully ends the check, so earlier entries
    // take precedence.
    Iterator<AuthReceiverEntry> iterator = packageRegistry.get().getAuthReceivers().iterator();
    while (iterator.hasNext()) {
      AuthReceiverEntry entry = iterator.next();
      DebugLogger.debug(TAG, "  checking SSO status of %s:", entry.packageName);
      // Ignore if the specified package does not have an active employee logged in.
      if (!isEmployeeLoggedIn(entry.packageName)) {
        DebugLogger.debug(TAG, "    employee is NOT logged");
        if (TextUtils.equals(ssoPackage, entry.packageName)) {
          DebugLogger.debug(TAG, "    we were using this package for SSO (clearing token)");
          // The loop then goes on to look for another logged-in package to take over.
          clearSsoToken("consistency: dogfooder is no longer logged in");
        }
        continue;
      }

      DebugLogger.debug(TAG, "    employee is logged in");

      // Verify consistency between the current sso session and the employee session associated
      // with the preferred package.
      if (TextUtils.equals(ssoPackage, entry.packageName)) {
        DebugLogger.debug(TAG, "    already using this package for SSO (checking uid)");
        // The uid check runs later, when the broadcast result arrives, and lower entries are not
        // visited.
        checkProcessRunning(entry.packageName);
        return;
      }

      // Switch to SSO from the preferred package.
      DebugLogger.debug(TAG, "    no SSO or used SSO from lower priority package (forcing sso)");
      final String reason = "no SSO or used SSO from lower priority package: current=%s, checking=%s";
      // On failure the loop tries the next logged-in package; if every one fails, the store keeps
      // whatever state the clears above left.
      if (authenticateSso(
          ssoInfoProvider.get().fetchSessionInfo(entry.packageName),
          StringUtils.format(reason, ssoPackage, entry.packageName))) {
        return;
      }
    }
  }

  private void checkProcessRunning(String packageName) {
    DebugLogger.debug(TAG, "  checking if %s is running...", packageName);

    // A new receiver is made for each check so that its result is tied to this package name.
    SsoProcessCheckReceiver receiver = new SsoProcessCheckReceiver(this, packageName);
    Intent intent = new Intent("com.facebook.oxygen.preloads.integration.dogfooding.PROCESS_RUNING");
    intent.setPackage(packageName);
    // Only receivers that hold the dogfooding permission get the broadcast. The result receiver
    // runs on the handler. With no initial data or extras, is_running is true only if the target
    // package sets it.
    appContext.get().sendOrderedBroadcast(
        intent,
        SsoPermissions.PERMISSION_INTEGRATION_DOGFOODING,
        receiver,
        handler.get(),
        -1,
        null,
        null);
  }

  /**
   * The owner is read again here rather than taken from the checked package, since the session may
   * change between sending the broadcast and receiving its result.
   */
  final void verifyEmployeeUid() {
    DebugLogger.debug(TAG, "  checking logged in employee UID");
    String ssoPackageName = getSsoPackageName();
    if (TextUtils.isEmpty(ssoPackageName)) {
      DebugLogger.debug(TAG, "  no sso package name (skipping uid check)");
    } else {
      SsoSessionInfo session = ssoInfoProvider.get().fetchSessionInfo(ssoPackageName);
      if (session == null) {
        this.clearSsoToken("failed to retrieve dogfooder token from " + ssoPackageName);
        DebugLogger.warn(TAG, "  failed to retrieve sso session info from %s", ssoPackageName);
        errorReporter.get().logWarning("SsoSessionManager_SESSION_IS_NULL",
            "session is null " + ssoPackageName);
      } else if (!StringUtils.equal(sessionStore.get().getUid(null), session.userId)) {
        DebugLogger.warn(TAG, "  UID mismatch with %s", ssoPackageName);
        // The stale session is cleared, then the freshly fetched session is tried; if that fails,
        // no session remains.
        this.clearSsoToken("dogfooder uid mismatch");
        authenticateSso(session, "dogfooder uid mismatch");
      } else {
        DebugLogger.debug(TAG, "  employee UID matches %s", ssoPackageName);
      }
    }
  }

  /**
   * Switches SSO session owner to the package of the given session if possible.
   * <p>
   * This method assumes caller to perform switch logic checks such as checking priority or
   * authorized clients set.
   *
   * @param reason explains why the switch is happening
   * @return true if the switch succeeded
   */
  private boolean authenticateSso(SsoSessionInfo sessionInfo, String reason) {
    // The restricted-mode check comes before any validation or network call, so a restricted app
    // makes no requests.
    if (restrictedModeManager.get().isRestricted()) {
      restrictedModeManager.get().reportRestrictedEvent("sso", "sso auth");
      DebugLogger.error(TAG, "Sso failed: application is in restricted mode.");
      return false;
    }

    if (sessionInfo == null) {
      DebugLogger.error(TAG, "Sso failed: session is null");
      errorReporter.get().logWarning("SsoSessionManager_SESSION_IS_NULL",
          "sso session is null after auth with reason: " + reason);
      return false;
    }

    String dogfoodingContentProviderUid = sessionInfo.userId;
    Secret accessToken = sessionInfo.accessToken;

    if (StringUtils.isEmpty(dogfoodingContentProviderUid)) {
      DebugLogger.error(TAG, "Sso failed: sso uid is null");
      errorReporter.get().logWarning("SsoSessionManager_INVALID_STATE",
          "Sso session has null uid.");
      return false;
    }

    if (Secret.isNullOrEmpty(accessToken)) {
      DebugLogger.error(TAG, "Sso failed: sso access token is null");
      errorReporter.get().logWarning("SsoSessionManager_INVALID_STATE",
          "Sso session has null access token.");
      return false;
    }

    // Check if DogfoodingContentProvider uid is the same as AppManager uid.
    SsoAuthResult ssoResponse;
    // Network exceptions return false without an error report; any other throwable is reported. In
    // both cases the stored session is left as it was.
    try {
      ssoResponse = requestSsoSession(accessToken);
    } catch (Throwable ex) {
      if (!networkExceptionManager.get().isNetworkException(ex)) {
        errorReporter.get().logError("SsoSessionManager_SSO_FAILURE", ex);
      }
      return false;
    }
    String appManagerUid = ssoResponse.uid;
    Secret appManagerAccessToken = ssoResponse.accessToken;
    // The uid served by the package must equal the uid that AppManager resolves for that token;
    // otherwise nothing is stored.
    if (!StringUtils.equal(dogfoodingContentProviderUid, appManagerUid)) {
      DebugLogger.error(TAG, "Sso failed: sso uid and appmanager uid are different.");
      errorReporter.get().logWarning("SsoSessionManager_INVALID_STATE",
          "Uid mismatch.");
      return false;
    }

    // Check if AppManager uid is a trusted dogfooder.
    try {
      if (!isTrustedDogfooder(appManagerAccessToken)) {
        DebugLogger.error(TAG, "Sso failed: appmanager uid is not a trusted dogfooder.");
        errorReporter.get().logWarning("SsoSessionManager_NON_EMPLOYEE_AUTH",
            "Not a trusted dogfooder: " + appManagerUid);
        return false;
      }
    } catch (Throwable ex) {
      if (!networkExceptionManager.get().isNetworkException(ex)) {
        errorReporter.get().logError("SsoSessionManager_GK_CHECK_FAILURE", ex);
      }
      return false;
    }

    // Delete existing sso session and store new one.
    clearSsoToken("new dogfooder: " + reason);
    // The AppManager token is stored, not the package's token, together with the current clock
    // time as the token's age.
    saveSsoToken(sessionInfo.packageName, appManagerUid, appManagerAccessToken);
    logSsoEvent(sessionInfo.packageName, reason);
    DebugLogger.debug(TAG, "Sso success for uid %s from app %s", appManagerUid, sessionInfo.packageName);
    return true;
  }


  /** Returns true if the auth receiver component of the specified package is enabled. */
  boolean isEmployeeLoggedIn(String packageName) {
    AuthReceiverEntry entry = packageRegistry.get().findReceiver(packageName);
    if (entry == null) {
      return false;
    }
    ComponentName receiverComponent = new ComponentName(
        entry.packageName, entry.receiverClassName);
    try {
      // Android reports a never-toggled component as COMPONENT_ENABLED_STATE_DEFAULT, so only an
      // explicitly enabled receiver counts as logged in.
      return packageManager.get()
          .getComponentEnabledSetting(receiverComponent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** Returns current sso session package name. */
  String getSsoPackageName() {
    return sessionStore.get().getPackageName(null);
  }

  /** Returns true if there is an active sso session. */
  boolean hasSsoOrigin() {
    // Any non-empty stored token counts as an active session, whether or not a package name is
    // stored with it.
    return !Secret.isNullOrEmpty(sessionStore.get().getAccessToken((String) null));
  }

  /** Returns true if sso token age is more than token expiration time. */
  boolean isDogfooderTokenExpired() {
    if (!hasSsoOrigin()) {
      return false;
    }
    long timestampMillis = sessionStore.get().getAccessTokenTimestamp(0L);
    // Seven days is 7 × 24 × 3600 × 1000 = 604800000 ms, and the limit itself is not expired. A
    // missing timestamp reads as 0, so any clock value above 604800000 counts as expired.
    return clock.get().now() - timestampMillis > TOKEN_EXPIRATION_MS;
  }

  /** Deletes existing sso token from data store. */
  private void clearSsoToken(String reason) {
    logClearReason(reason);
    // All five fields are removed in a single commit.
    sessionStore.get()
        .edit2()
        .clearAccessToken()
        .clearPackageName()
        .clearUid()
        .clearAccessTokenTimestamp()
        .clearUseAccessToken()
        .commit();
  }

  /** Saves new sso token to the data store. */
  private void saveSsoToken(String origin, String uid, Secret accessToken) {
    sessionStore.get()
        .edit2()
        .putAccessToken(accessToken)
        .putPackageName(origin)
        .putUid(uid)
        .putAccessTokenTimestamp(clock.get().now())
        .commit();
  }

  /** Requests sso token from AppManager. */
  private SsoAuthResult requestSsoSession(Secret accessToken) {
    // Failures from execute propagate to authenticateSso, which catches them.
    return httpMethodFactory.get().execute(ssoClient.get(), accessToken);
  }

  /** Determines if the specified AppManager access token is trusted. */
  private boolean isTrustedDogfooder(Secret accessToken) {
    // Exceptions from the call or from unboxing its result reach the catch block in
    // authenticateSso.
    return httpMethodFactory.get().execute(ssoAuthenticator.get(), accessToken).booleanValue();
  }

  /** Logs changing sso source event. */
  private void logSsoEvent(String packageName, String reason) {
    EventBuilder logger = analyticsLogger.get().log(SsoEvents.SSO_SOURCE_CHANGED);
    // Parameters are added and the event is sent only when it is sampled.
    if (logger.isSampled()) {
      logger.addParam("package_name", packageName);
      logger.addParam("reason", reason);
      logger.log();
    }
  }

  /** Logs clearing sso token event. */
  private void logClearReason(String reason) {
    EventBuilder logger = analyticsLogger.get().log(SsoEvents.SSO_TOKEN_CLEARED);
    if (logger.isSampled()) {
      logger.addParam("reason", reason);
      logger.log();
    }
  }
}
