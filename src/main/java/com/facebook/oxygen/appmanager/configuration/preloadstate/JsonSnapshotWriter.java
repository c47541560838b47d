package com.facebook.oxygen.appmanager.configuration.preloadstate;

import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.inject.InjectionContext;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class that writes JSON strings into a stats builder as nested objects and lists, so the
 * JSON doesn't end up as a quoted string value.
 */
public class JsonSnapshotWriter {

  /**
   * Holds no state, so a new instance per call behaves the same as a shared one.
   */
  public static final JsonSnapshotWriter create(final InjectionContext injectionContext, Object unused) {
    return new JsonSnapshotWriter();
  }

  /**
   *
   * @param stats  The builder to write into
   * @param key    The key to use for the JSON blob.
   * @param jsonString  This is a json string that is expected to be parse-able. If it isn't, this
   *                    class will log info about the parsing exception.
   */
  public void putJsonString(
      final StatsBuilder stats,
      final String key,
      final String jsonString) {
    // Only JSONException is caught; a parse failure still leaves an entry under the key.
    try {
      putJson(stats, key, jsonString);
    } catch (final JSONException e) {
      // Record the parse error under the key instead of the value.
      stats.put(key, "exception: " + e);
    }
  }

  public void putJson(
      final StatsBuilder stats,
      final String key,
      final String jsonString) throws JSONException {
    // A top-level value that is neither an array nor an object, such as a bare number or string,
    // writes nothing under the key.
    Object json = new JSONTokener(jsonString).nextValue();
    if ((json instanceof JSONArray)) {
      putJsonArray((JSONArray) json, stats.addList(key));
    } else if (json instanceof JSONObject) {
      putJsonObject((JSONObject) json, stats.addMap(key));
    }
  }

  private void putJsonObject(
      final JSONObject jsonObject,
      final StatsBuilder nested) throws JSONException {
    // Copies the key iterator into a fixed list before the loop reads the object.
    for (String key : ImmutableList.copyOf(jsonObject.keys())) {
      Object value = jsonObject.get(key);
      // JSONObject.get throws rather than returning null for a missing key, so this branch is only
      // reached by a Java null.
      if (value == null) {
        nested.put(key, (String) null);
      } else if (value instanceof String) {
        nested.put(key, (String) value);
      } else if (value instanceof Number) {
        nested.put(key, (Number) value);
      } else if (value instanceof Boolean) {
        nested.put(key, (Boolean) value);
      } else if (value instanceof JSONArray) {
        putJsonArray((JSONArray) value, nested.addList(key));
      } else if (value instanceof JSONObject) {
        final StatsBuilder children = nested.addMap(key);
        putJsonObject((JSONObject) value, children);
      } else {
        // Fallback, in case we miss something
        nested.put(key, value.toString());
      }
    }
  }

  private void putJsonArray(
      final JSONArray jsonArray,
      final StatsListBuilder nestedList) throws JSONException {
    // Elements are added in index order, so the list keeps the array's order; nested arrays and
    // objects recurse.
    for (int i = 0; i < jsonArray.length(); i++) {
      final Object value = jsonArray.get(i);
      if (value == null) {
        nestedList.add((String) null);
      } else if (value instanceof String) {
        nestedList.add((String) value);
      } else if (value instanceof Number) {
        nestedList.add((Number) value);
      } else if (value instanceof Boolean) {
        nestedList.add((Boolean) value);
      } else if (value instanceof JSONArray) {
        putJsonArray((JSONArray) value, nestedList.addList());
      } else if (value instanceof JSONObject) {
        putJsonObject((JSONObject) value, nestedList.addMap());
      } else {
        // Fallback, in case we miss something
        nestedList.add(value.toString());
      }
    }
  }
}
