/*
 * Persists the zero-rating token and its bookkeeping in SharedPreferences and reads each value
 * back with a default. saveToken writes the rules, UI features, hashes, capped TTL, timestamp and
 * an "enabled" status through one editor. ZeroRatingController reads status, TTL and last update
 * to decide when to refetch, and writes status and network type through setTokenStatus and
 * saveNetworkType. Rules go through ZeroRuleSerializer and UI features through a JSON array. Rule
 * serialization and both parsers fall back to an empty string, list or set on a JSONException
 * instead of throwing.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.downloadmanager.zerorating.api.CarrierPair;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroNetworkType;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroRewriteRule;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroToken;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.serialization.ZeroRuleSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class TokenStore {

  private final Provider<SharedPreferences> prefs;
  private final Provider<ZeroRuleSerializer> serializer;
  private final Provider<ConnectivityChecker> downloadConfig;
  private final Provider<Clock> clock;
  private InjectionContext scope;

  @SuppressWarnings("unused")
  public static final TokenStore create(
      InjectionContext context, Object unused) {
    // The scope is entered before construction and exited in finally, so it is left even if the
    // constructor throws.
    try {
      InjectorRegistry.enterScope(context);
      return new TokenStore(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public TokenStore(InjectionContext context) {
    this.prefs = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, scope);
    this.serializer = InjectorRegistry.getProvider(BindingKeys.SERIALIZER_ID, scope);
    this.downloadConfig = InjectorRegistry.getProvider(BindingKeys.CONNECTIVITY_CHECKER, scope);
    this.clock = InjectorRegistry.getProvider(BindingKeys.CLOCK_ID, scope);
    this.scope = new InjectionContext(0, context);
  }

  public void saveToken(final ZeroToken token) {
    // Caps the stored TTL at the configured value, whose fallback is 300 seconds: config 300 with
    // token.ttl 3600 stores 300, while token.ttl 60 stores 60.
    final int ttl =
        Math.min(
            downloadConfig.get().getTtlSeconds(DEFAULT_TTL_SECONDS),
            token.ttl);

    // All keys go into one editor so apply writes them together; last_update is the clock's now(),
    // which the controller compares against ttl converted to milliseconds.
    prefs
        .get()
        .edit()
        .putString("token_status", "enabled")
        .putString(
            "rewrite_rules", serializeRules(token.rewriteRules))
        .putString(
            "backup_rewrite_rules",
            serializeRules(token.backupRewriteRules))
        .putInt("ttl", ttl)
        .putString(
            "ui_features", serializeFeatures(token.uiFeatures))
        .putString("token_hash", token.tokenHash)
        .putString("fast_token_hash", token.fastTokenHash)
        .putLong("last_update", clock.get().now())
        .apply();
  }

  public void saveNetworkType(final CarrierPair currentCarrierPair, final ZeroNetworkType type) {
    prefs
        .get()
        .edit()
        .putString("network_type", type.getType())
        .putString("telephony_code_pair", currentCarrierPair.toCodePair())
        .apply();
  }

  public void setTokenStatus(final String status) {
    prefs.get().edit().putString("token_status", status).apply();
  }

  public String getTokenStatus() {
    // Empty when no status was ever stored, which the controller treats as neither "disabled" nor
    // "unknown".
    return prefs.get().getString("token_status", "");
  }

  public int getTtl() {
    // Defaults to 0, so before any token is saved isTokenWithinTtl is false and a metered network
    // gets a fetch with reason "ttl_expired".
    return prefs.get().getInt("ttl", 0);
  }

  public ImmutableList<ZeroRewriteRule> getRewriteRules() {
    return parseRules(prefs.get().getString("rewrite_rules", ""));
  }

  public String getTokenHash() {
    return prefs.get().getString("token_hash", "");
  }

  public CarrierPair getTelephonyCodePair() {
    return CarrierPair.parse(
        prefs.get().getString("telephony_code_pair", null));
  }

  public long getLastUpdate() {
    return prefs.get().getLong("last_update", 0);
  }

  public ImmutableSet<String> getUiFeatures() {
    return parseFeatures(prefs.get().getString("ui_features", ""));
  }

  public ZeroNetworkType getNetworkType() {
    // Falls back to NETWORK_NONE's type string when saveNetworkType has never run.
    return ZeroNetworkType.fromString(
        prefs.get().getString("network_type", ZeroNetworkType.NETWORK_NONE.getType()));
  }

  /**
   * A serialization failure stores an empty string for the rules rather than aborting saveToken.
   */
  private String serializeRules(ImmutableList<ZeroRewriteRule> rules) {
    try {
      return serializer.get().serialize(rules);
    } catch (JSONException e) {
      return "";
    }
  }

  /**
   * Writes each feature as one element of a JSON array string, the format parseFeatures reads
   * back.
   */
  private static String serializeFeatures(ImmutableSet<String> features) {
    final JSONArray array = new JSONArray();
    for (String feature : features) {
      array.put(feature);
    }
    return array.toString();
  }

  /**
   * Data the serializer cannot parse yields an empty list, and rewriteUrl then leaves every URL
   * unchanged.
   */
  private ImmutableList<ZeroRewriteRule> parseRules(final String data) {
    try {
      return serializer.get().deserialize(data);
    } catch (JSONException e) {
      return ImmutableList.of();
    }
  }

  /**
   * Malformed data gives an empty set, and duplicate entries collapse into one element.
   */
  private static ImmutableSet<String> parseFeatures(final String data) {
    try {
      final JSONArray array = new JSONArray(data);
      final int count = array.length();
      final ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<>();
      for (int i = 0; i < count; i++) {
        builder.add(array.getString(i));
      }
      return builder.build();
    } catch (JSONException e) {
      return ImmutableSet.of();
    }
  }

  /**
   * Five minutes, that is 300 seconds, passed as the fallback to getTtlSeconds.
   */
  private static final int DEFAULT_TTL_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5);
}
