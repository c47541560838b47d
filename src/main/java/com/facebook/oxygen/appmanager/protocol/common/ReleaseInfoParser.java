/*
 * Converts one release node of a release query response into a ReleaseInfo. It reads fields from
 * the node itself, its artifact object and an optional compressed-binary object. parse checks the
 * two required parts first, then builds the value in one constructor call, with helper methods
 * turning JSON arrays and objects into immutable lists, sets and maps. Optional fields fall back
 * to null, zero, false or an enum default. Required fields read with getString or getInt throw
 * JSONException out of parse when absent.
 */
package com.facebook.oxygen.appmanager.protocol.common;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.ARTIFACT_NODE;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.COMPRESSED_BINARY_NODE;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.MODULE_NODE;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.RELEASE_NODE;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.GraphApiFields.UPDATE_RULE;
import com.facebook.oxygen.appmanager.update.controlrules.rule.AbstractUpdateControlRule;
import com.facebook.oxygen.appmanager.update.controlrules.rule.RuleFactory;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one release node of a release query response (the fields named in
 * {@link RELEASE_NODE}) into a {@link ReleaseInfo}.
 */
public class ReleaseInfoParser {

  /**
   * Returns null, after reporting it, for a node that lacks a field every release must have.
   */
  public static ReleaseInfo parse(JSONObject node, ErrorLogger errorLogger) throws JSONException {
    // optJSONObject returns null both when the key is missing and when its value is not an object,
    // so either case is rejected below.
    JSONObject artifact = node.optJSONObject(RELEASE_NODE.ARTIFACT);
    // Only the artifact and the package name are checked here. Other required fields, such as
    // version code, version name, signature, file name and MIME type, are read with get methods
    // below and throw JSONException instead of returning null.
    if (artifact == null || !node.has(RELEASE_NODE.PACKAGE_NAME)) {
      errorLogger.logWarning("ReleaseInfoParser", "Release without package or artifact: " + node);
      return null;
    }
    // A missing compressed binary becomes an empty object, so the four compressed reads below fall
    // back to null or 0 without null checks.
    JSONObject compressed = node.optJSONObject(RELEASE_NODE.COMPRESSED_BINARY);
    if (compressed == null) {
      compressed = new JSONObject();
    }
    // Read ahead so that a missing ABI list stays null below, while a missing permissions list
    // becomes an empty set.
    JSONArray abis = artifact.optJSONArray(ARTIFACT_NODE.CPU_ABI);
    // optString with a null fallback leaves absent fields null, and optInt, optLong and optBoolean
    // give 0 or false. The network and client-action codes fall back to each enum's default
    // integer before fromInt maps them.
    return new ReleaseInfo(
        artifact.optString(ARTIFACT_NODE.APP_NAME, null),
        node.getString(RELEASE_NODE.PACKAGE_NAME),
        node.getInt(RELEASE_NODE.APP_VERSION_CODE),
        node.getString(RELEASE_NODE.APP_VERSION_NAME),
        artifact.optInt(ARTIFACT_NODE.TARGET_SDK),
        artifact.getString(ARTIFACT_NODE.SIGNATURE),
        node.optString(RELEASE_NODE.OZONE_SIGNATURE, null),
        strings(node.optJSONArray(RELEASE_NODE.EXTERNAL_SIGNATURES)),
        ImmutableSet.copyOf(strings(artifact.optJSONArray(ARTIFACT_NODE.PERMISSIONS))),
        node.optString(RELEASE_NODE.DOWNLOAD_URI, null),
        node.optString(RELEASE_NODE.FILE_SECURE_CHECKSUM, null),
        node.optLong(RELEASE_NODE.FILE_SIZE),
        node.getString(RELEASE_NODE.FILE_NAME),
        node.getString(RELEASE_NODE.FILE_MIME_TYPE),
        modules(node.optJSONArray(RELEASE_NODE.MODULES)),
        node.optBoolean(RELEASE_NODE.IS_FREE),
        compressed.optString(COMPRESSED_BINARY_NODE.DOWNLOAD_URI, null),
        compressed.optLong(COMPRESSED_BINARY_NODE.FILE_SIZE),
        compressed.optString(COMPRESSED_BINARY_NODE.ALGORITHM, null),
        compressed.optString(COMPRESSED_BINARY_NODE.HASH, null),
        node.optBoolean(RELEASE_NODE.SAFE_MODE),
        ProtocolConstants.DownloadNetworks.fromInt(node.optInt(
            RELEASE_NODE.ALLOWED_NETWORKS, ProtocolConstants.DownloadNetworks.getDefault().asInt())),
        ProtocolConstants.ClientAction.fromInt(node.optInt(
            RELEASE_NODE.CLIENT_ACTION, ProtocolConstants.ClientAction.getDefault().asInt())),
        artifact.optString(ARTIFACT_NODE.APP_ICON, null),
        abis == null ? null : ImmutableSet.copyOf(strings(abis)),
        artifact.optInt(ARTIFACT_NODE.MIN_SDK),
        node.optLong(RELEASE_NODE.PUBLISH_DATE),
        node.optString(RELEASE_NODE.RELEASE_CHANNEL, null),
        metadata(node.optJSONObject(RELEASE_NODE.OXYGEN_MANIFEST_METADATA)),
        rules(node.optJSONArray(RELEASE_NODE.UPDATE_CONTROL_RULES_OVERRIDE), errorLogger));
  }

  /**
   * A null array yields an empty list, because the loop condition checks for null before each
   * pass.
   */
  private static ImmutableList<String> strings(JSONArray array) throws JSONException {
    ImmutableList.Builder<String> values = ImmutableList.builder();
    for (int i = 0; array != null && i < array.length(); i++) {
      values.add(array.getString(i));
    }
    return values.build();
  }

  /**
   * Each module needs a split name, or getString throws. The revision code falls back to 0 and the
   * URI and checksum to null. External signatures go through strings(), so a missing list gives an
   * empty one.
   */
  private static ImmutableList<ReleaseModuleInfo> modules(JSONArray array) throws JSONException {
    ImmutableList.Builder<ReleaseModuleInfo> modules = ImmutableList.builder();
    for (int i = 0; array != null && i < array.length(); i++) {
      JSONObject module = array.getJSONObject(i);
      modules.add(new ReleaseModuleInfo(
          module.getString(MODULE_NODE.SPLIT_NAME),
          module.optInt(MODULE_NODE.REVISION_CODE),
          module.optString(MODULE_NODE.DOWNLOAD_URI, null),
          module.optString(MODULE_NODE.FILE_SECURE_CHECKSUM, null),
          strings(module.optJSONArray(MODULE_NODE.EXTERNAL_SIGNATURES))));
    }
    return modules.build();
  }

  /**
   * Unlike strings() and modules(), a missing object gives null here rather than an empty
   * collection.
   */
  private static ImmutableMap<String, String> metadata(JSONObject object) throws JSONException {
    if (object == null) {
      return null;
    }
    ImmutableMap.Builder<String, String> metadata = ImmutableMap.builder();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // JSONObject keys are unique, so ImmutableMap.Builder, which rejects duplicate keys on
      // build, gets each key once.
      metadata.put(key, object.getString(key));
    }
    return metadata.build();
  }

  /**
   * A missing array gives null, but an empty array gives an empty list, so callers can tell no
   * override from an override with no rules.
   */
  private static ImmutableList<AbstractUpdateControlRule> rules(
      JSONArray array, ErrorLogger errorLogger) throws JSONException {
    if (array == null) {
      return null;
    }
    ImmutableList.Builder<AbstractUpdateControlRule> rules = ImmutableList.builder();
    for (int i = 0; i < array.length(); i++) {
      JSONObject rule = array.getJSONObject(i);
      // Each rule needs its type, property name and check as strings. fromString maps the type and
      // check strings to enums, and they go with the logger to RuleFactory.
      rules.add(RuleFactory.createRule(
          ProtocolConstants.UpdateRuleType.fromString(rule.getString(UPDATE_RULE.RULE_TYPE)),
          rule.getString(UPDATE_RULE.PROPERTY_NAME),
          ProtocolConstants.UpdateRulePropertyCheck.fromString(
              rule.getString(UPDATE_RULE.PROPERTY_CHECK)),
          errorLogger));
    }
    return rules.build();
  }
}
