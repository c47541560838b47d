/*
 * Decides when the zero-rating token must be refetched, and rewrites URLs with its rules.
 * refreshTokenAsync checks the feature flag and the active network, then asks
 * getTokenRefreshReason for a reason. If a fetch is needed it submits a TokenFetchTask that calls
 * back into fetchToken, which records the token or its failure in TokenStore. rewriteUrl waits on
 * that refresh and then applies the first matching stored rule. Shared state lives in TokenStore,
 * chiefly the status string ("enabled", "disabled", "unknown") that fetchToken, saveToken and
 * onGatekeepersChanged write and the checks here read.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.downloadmanager.zerorating.api.CarrierPair;
import com.facebook.oxygen.common.downloadmanager.zerorating.api.CarrierPair.OperatorCode;
import com.facebook.oxygen.common.downloadmanager.zerorating.api.TokenFetcher;
import com.facebook.oxygen.common.downloadmanager.zerorating.api.TokenRequest;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroNetworkType;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroRewriteRule;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroToken;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ZeroRatingController implements GatekeeperStore {

  private final Provider<ListeningExecutorService> executorService;
  private final Provider<TelephonyManager> telephonyManager;
  private final Provider<ConnectivityManager> connectivityManager;
  private final Provider<TokenStore> tokenStore;
  private final Provider<TokenFetcher> tokenFetcher;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<FeatureFlags> featureFlags;
  private final Provider<Clock> clock;

  private InjectionContext scope;

  @SuppressWarnings("unused")
  public static final ZeroRatingController create(
      InjectionContext context, Object unused) {
    // Entering and exiting in finally keeps the scope balanced even if the constructor throws.
    try {
      InjectorRegistry.enterScope(context);
      return new ZeroRatingController(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZeroRatingController(InjectionContext context) {
    this.executorService = InjectorRegistry.getProvider(BindingKeys.BACKGROUND_EXECUTOR, scope);
    this.telephonyManager = InjectorRegistry.getProvider(BindingKeys.TELEPHONY_MANAGER, scope);
    this.connectivityManager =
        InjectorRegistry.getProvider(BindingKeys.CONNECTIVITY_MANAGER, scope);
    this.tokenStore = InjectorRegistry.getProvider(BindingKeys.ZERO_TOKEN_STORE, scope);
    this.tokenFetcher = InjectorRegistry.getProvider(BindingKeys.TOKEN_FETCHER_ID, scope);
    this.errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, scope);
    this.featureFlags = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, scope);
    this.clock = InjectorRegistry.getProvider(BindingKeys.CLOCK_ID, scope);
    this.scope = new InjectionContext(0, context);
  }

  /**
   * Returns an already-completed null future when the feature is off, there is no active network,
   * or no refresh is needed; otherwise the future completes on the background executor with
   * fetchToken's result.
   */
  public ListenableFuture<ZeroToken> refreshTokenAsync() {
    if (!isFeatureEnabled()) {
      return Futures.immediateFuture((ZeroToken) null);
    }

    final ConnectivityManager connectivityManager = this.connectivityManager.get();
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo == null) {
      return Futures.immediateFuture((ZeroToken) null);
    }

    // This call may also save the current carrier pair and network type as a side effect, on its
    // "mccmnc_changed" path.
    final String tokenRefreshReason = getTokenRefreshReason(networkInfo);
    if (!"not_needed".equals(tokenRefreshReason)) {
      return executorService
          .get()
          .submit(
              new TokenFetchTask(this, tokenRefreshReason));
    }

    return Futures.immediateFuture((ZeroToken) null);
  }

  /**
   * Also false when the status is "unknown", which fetchToken sets on failure and
   * onGatekeepersChanged sets when the flag turns on without an enabled token; an empty status
   * counts as active.
   */
  public boolean isZeroRatingActive() {
    boolean enabled = isFeatureEnabled();
    boolean invalidToken = tokenStore.get().getTokenStatus().equals("unknown");
    tokenStore.get().getUiFeatures();
    return enabled && !invalidToken;
  }

  public String rewriteUrl(final String url) {
    if (!isFeatureEnabled()) {
      return url;
    }

    // Blocks the calling thread until any triggered fetch finishes, so rules it saved are read
    // below; on failure or interrupt the URL comes back unrewritten.
    try {
      refreshTokenAsync().get();
    } catch (ExecutionException | InterruptedException e) {
      return url;
    }

    if (!isZeroRatingActive()) {
      return url;
    }

    // Rules are tried in stored order and only the first match rewrites the URL; no match, or an
    // empty list, returns it unchanged.
    final ImmutableList<ZeroRewriteRule> rewriteRules =
        tokenStore.get().getRewriteRules();
    if (rewriteRules != null) {
      for (ZeroRewriteRule rewriteRule : rewriteRules) {
        if (rewriteRule.matches(url)) {
          return rewriteRule.rewrite(url);
        }
      }
    }

    return url;
  }

  /**
   * Requires both the "appmanager_enable_zerorating" flag and a status other than "disabled"; an
   * empty status passes.
   */
  private boolean isFeatureEnabled() {
    boolean enabled = featureFlags.get().isEnabled("appmanager_enable_zerorating");
    final String tokenStatus = tokenStore.get().getTokenStatus();
    return enabled && !"disabled".equals(tokenStatus);
  }

  /**
   * The checks run in a fixed order: a disabled status or an unmetered network needs nothing, then
   * an expired TTL, then an "unknown" status, and only then a carrier or network-type change.
   * Because the TTL test comes first, an expired token is refetched even on an unchanged network.
   * For example, the same pair and type with a token 10 minutes old and a 300 second TTL gives
   * "ttl_expired".
   */
  private String getTokenRefreshReason(final NetworkInfo networkInfo) {
    final String tokenStatus = tokenStore.get().getTokenStatus();
    // short circuit if zero rating was disabled by config
    if ("disabled".equals(tokenStatus)) {
      return "not_needed";
    }

    // An active network the platform reports as unmetered never triggers a fetch.
    if (!connectivityManager.get().isActiveNetworkMetered()) {
      return "not_needed";
    }

    final ZeroNetworkType newNetworkType =
        ZeroNetworkType.fromAndroidType(networkInfo.getType());
    final CarrierPair savedTelephonyCodePair = tokenStore.get().getTelephonyCodePair();
    final ZeroNetworkType networkType = tokenStore.get().getNetworkType();
    final CarrierPair currentCarrierPair = getCurrentCarrierPair();

    if (!isTokenWithinTtl()) {
      return "ttl_expired";
    }

    if (tokenStore.get().getTokenStatus()
        .equals("unknown")) {
      return "unknown_reason";
    }

    // Both the operator pair and the Android network type must equal the saved values for no
    // refresh to be needed.
    if (currentCarrierPair.equals(savedTelephonyCodePair)
        && networkType == newNetworkType) {
      return "not_needed";
    }

    // An invalid pair is only logged; it is still saved below and a fetch is still requested.
    if (currentCarrierPair.equals(CarrierPair.INVALID_PAIR)) {
      errorReporter
          .get()
          .logWarning(
              "ZERO_TOKEN_MANAGER"
                  + "FAILED_BAD_MCC_MNC_PAIR",
              "Invalid network/sim operator pair");
    }

    // Once this is saved, the next call compares against the new pair, so a failed fetch is not
    // retried as "mccmnc_changed"; it is retried through the TTL or "unknown" status checks
    // instead.
    tokenStore.get().saveNetworkType(currentCarrierPair, newNetworkType);
    return "mccmnc_changed";
  }

  /**
   * True only when 0 < now - lastUpdate < ttl in milliseconds: with ttl 300, an elapsed 150,000 is
   * within and 300,000 is not. Zero or negative elapsed time, or a ttl of 0, counts as expired.
   */
  private boolean isTokenWithinTtl() {
    final long lastUpdated = tokenStore.get().getLastUpdate();
    final int ttl = tokenStore.get().getTtl();
    final long elapsed = clock.get().now() - lastUpdated;
    return elapsed > 0 && elapsed < TimeUnit.SECONDS.toMillis(ttl);
  }

  /**
   * Pairs the registered network's operator code with the SIM's, each split by parseOperatorPair.
   */
  private CarrierPair getCurrentCarrierPair() {
    OperatorCode current =
        parseOperatorPair(telephonyManager.get().getNetworkOperator());
    OperatorCode currentSim =
        parseOperatorPair(telephonyManager.get().getSimOperator());
    return new CarrierPair(current, currentSim);
  }

  /**
   * Splits an MCC+MNC string after its first three characters, so "310260" becomes ("310", "260");
   * null, or three characters or fewer, give ("0", "0").
   */
  private static OperatorCode parseOperatorPair(final String serviceProvider) {
    if (serviceProvider != null && serviceProvider.length() > 3) {
      return new OperatorCode(
          serviceProvider.substring(0, 3),
          serviceProvider.substring(3));
    } else {
      return new OperatorCode("0", "0");
    }
  }

  /**
   * On success it saves the token, which sets the status to "enabled", and returns it. On an IO or
   * JSON failure it sets "unknown", logs only the JSON case, and returns null, which the refresh
   * future then yields.
   */
  final ZeroToken fetchToken(final String reason) {
    final TokenRequest tokenRequest =
        new TokenRequest(
            false,
            false,
            tokenStore.get().getTokenHash(),
            reason);

    ZeroToken token = null;
    try {
      token = tokenFetcher.get().fetch(tokenRequest);
      tokenStore.get().saveToken(token);
    } catch (IOException | JSONException e) {
      tokenStore.get().setTokenStatus("unknown");
      if (e instanceof JSONException) {
        errorReporter
            .get()
            .logError(
                "ZERO_TOKEN_MANAGER"
                    + "FAILED_TO_PARSED_TOKEN", e);
      }
    }

    return token;
  }

  @Override
  public void onGatekeepersChanged(Set<String> paths) {
    if (paths.contains("appmanager_enable_zerorating")) {
      if (!featureFlags.get().isEnabled("appmanager_enable_zerorating")) {
        tokenStore.get().setTokenStatus("disabled");
      } else {
        final String value = tokenStore.get().getTokenStatus();
        boolean disabled = "enabled".equals(value);
        tokenStore.get().setTokenStatus(disabled ? "enabled" : "unknown");
      }
    }
  }
}
