/*
 * Rewrite rules are turned into a JSON array string and back. deserialize reads the same object
 * shape that ZeroToken.rules reads, so serialize followed by deserialize gives rules with equal
 * matcher and replacer strings.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating.common.serialization;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroRewriteRule;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rewrite rules as stored: a JSON array of {"matcher", "replacer"} objects. */
public class ZeroRuleSerializer {

  public static final ZeroRuleSerializer create(InjectionContext injector, Object unused) {
    return new ZeroRuleSerializer();
  }

  public String serialize(ImmutableList<ZeroRewriteRule> rules) throws JSONException {
    JSONArray array = new JSONArray();
    for (ZeroRewriteRule rule : rules) {
      // Only the two strings are stored; each pattern is compiled again when read.
      array.put(new JSONObject().put("matcher", rule.matcher).put("replacer", rule.replacer));
    }
    return array.toString();
  }

  /** Empty or malformed data throws JSONException. */
  public ImmutableList<ZeroRewriteRule> deserialize(String data) throws JSONException {
    JSONArray array = new JSONArray(data);
    ImmutableList.Builder<ZeroRewriteRule> rules = ImmutableList.builder();
    // Unlike ZeroToken.rules, there is no null case here: the data itself must parse as a JSON
    // array.
    for (int i = 0; i < array.length(); i++) {
      JSONObject rule = array.getJSONObject(i);
      rules.add(new ZeroRewriteRule(rule.getString("matcher"), rule.getString("replacer")));
    }
    return rules.build();
  }
}
