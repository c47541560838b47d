/*
 * ZeroToken is an immutable value built from the server's JSON by fromJson. Only zero_token and
 * its ttl must be present. Missing rule arrays or a missing feature array become empty
 * collections, and missing hashes become empty strings through optString.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A carrier's zero-rating token: its URL rewrite rules, lifetime, UI features and hashes. */
public class ZeroToken {
  public final ImmutableList<ZeroRewriteRule> rewriteRules;
  public final ImmutableList<ZeroRewriteRule> backupRewriteRules;
  /** Seconds. */
  public final int ttl;
  public final ImmutableSet<String> uiFeatures;
  public final String tokenHash;
  public final String fastTokenHash;

  public ZeroToken(
      ImmutableList<ZeroRewriteRule> rewriteRules,
      ImmutableList<ZeroRewriteRule> backupRewriteRules,
      int ttl,
      ImmutableSet<String> uiFeatures,
      String tokenHash,
      String fastTokenHash) {
    this.rewriteRules = rewriteRules;
    this.backupRewriteRules = backupRewriteRules;
    this.ttl = ttl;
    this.uiFeatures = uiFeatures;
    this.tokenHash = tokenHash;
    this.fastTokenHash = fastTokenHash;
  }

  /** The server's zero_token object; a reply without one, or without a ttl, throws. */
  public static ZeroToken fromJson(JSONObject reply) throws JSONException {
    JSONObject token = reply.getJSONObject("zero_token");
    ImmutableSet.Builder<String> features = ImmutableSet.builder();
    JSONArray featureArray = token.optJSONArray("ui_features");
    // Feature names come from the optional array. Duplicates collapse, because the set keeps only
    // the first of each.
    for (int i = 0; featureArray != null && i < featureArray.length(); i++) {
      features.add(featureArray.getString(i));
    }
    return new ZeroToken(
        rules(token.optJSONArray("rewrite_rules")),
        rules(token.optJSONArray("backup_rewrite_rules")),
        token.getInt("ttl"),
        features.build(),
        token.optString("token_hash"),
        token.optString("fast_token_hash"));
  }

  static ImmutableList<ZeroRewriteRule> rules(JSONArray array) throws JSONException {
    ImmutableList.Builder<ZeroRewriteRule> rules = ImmutableList.builder();
    // A null array, which optJSONArray returns for a missing key, gives an empty list. Each entry
    // must be an object that has matcher and replacer, or JSONException is thrown.
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject rule = array.getJSONObject(i);
      // The constructor compiles each matcher, so an invalid regular expression fails the whole
      // parse with PatternSyntaxException.
      rules.add(new ZeroRewriteRule(rule.getString("matcher"), rule.getString("replacer")));
    }
    return rules.build();
  }
}
