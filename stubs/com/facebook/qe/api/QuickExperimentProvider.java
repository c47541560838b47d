// Stand-in for the maker's experiments (QE) library: reads experiment parameters and takes the
// server's assignments (the experiments of the mobile_gatekeepers answer).
package com.facebook.qe.api;

import com.facebook.qe.api.manager.Authority;
import com.facebook.qe.params.ExperimentParams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Experiment values, assigned (from the server) and overridden (locally). A parameter is read by
 * its id from {@code ExperimentParams}: booleans by a short id, strings by a char id, numbers by
 * an int id; whole experiments by name. The value in effect is the override if there is one, else
 * the assigned value; with neither, the caller's default. The leading {@code unit} and
 * {@code mode} arguments select the exposure context and do not change the value read.
 */
public class QuickExperimentProvider {

  private static final Object NONE = new Object();

  private final Map<Object, Object> assigned = new ConcurrentHashMap<>();
  private final Map<Object, Object> overrides = new ConcurrentHashMap<>();
  private final Supplier<OkHttpClient> httpClient;
  private final Consumer<Set<String>> onSynced;
  /** Each experiment's assignment (group and parameters) as the last sync took it. */
  private Map<String, String> synced = new HashMap<>();

  /**
   * @param httpClient the app's HTTP client, which the assignments are fetched through
   * @param onSynced hears, after each sync that changed any, the names of the experiments whose
   *     assignment changed
   */
  public QuickExperimentProvider(
      Supplier<OkHttpClient> httpClient, Consumer<Set<String>> onSynced) {
    this.httpClient = httpClient;
    this.onSynced = onSynced;
  }

  /** Sets (or, with a null value, removes) an assigned or overridden value. */
  public void put(Authority authority, Object paramOrExperiment, @Nullable Object value) {
    if (authority == Authority.EFFECTIVE) {
      throw new IllegalArgumentException("EFFECTIVE values cannot be set");
    }
    Map<Object, Object> values = authority == Authority.OVERRIDE ? overrides : assigned;
    if (value == null) {
      values.remove(paramOrExperiment);
    } else {
      values.put(paramOrExperiment, value);
    }
  }

  private Object read(Authority authority, Object key) {
    Object value = null;
    if (authority != Authority.ASSIGNED) {
      value = overrides.get(key);
    }
    if (value == null && authority != Authority.OVERRIDE) {
      value = assigned.get(key);
    }
    return value == null ? NONE : value;
  }

  public boolean getBoolean(int unit, short param, boolean defaultValue) {
    return getBoolean(unit, 0, param, defaultValue);
  }

  public boolean getBoolean(int unit, int mode, short param, boolean defaultValue) {
    Object value = read(Authority.EFFECTIVE, param);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public boolean getBooleanOverride(int unit, int mode, short param, boolean defaultValue) {
    Object value = read(Authority.OVERRIDE, param);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public int getInt(int unit, int param, int defaultValue) {
    return getInt(unit, 0, param, defaultValue);
  }

  public int getInt(int unit, int mode, int param, int defaultValue) {
    Object value = read(Authority.EFFECTIVE, param);
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  public float getFloat(int unit, int param, float defaultValue) {
    Object value = read(Authority.EFFECTIVE, param);
    return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
  }

  @Nullable
  public String getString(int unit, char param, @Nullable String defaultValue) {
    return getString(unit, 0, param, defaultValue);
  }

  @Nullable
  public String getString(int unit, int mode, char param, @Nullable String defaultValue) {
    Object value = read(Authority.EFFECTIVE, param);
    return value instanceof String ? (String) value : defaultValue;
  }

  @Nullable
  public String getStringOverride(int unit, int mode, char param, @Nullable String defaultValue) {
    Object value = read(Authority.OVERRIDE, param);
    return value instanceof String ? (String) value : defaultValue;
  }

  /** @return the experiment's value from the given authority, or null */
  @Nullable
  public Object getValue(Authority authority, String experimentName) {
    Object value = read(authority, experimentName);
    return value == NONE ? null : value;
  }

  /**
   * Replaces the assigned values with the server's: each experiment's group, and its parameters
   * (named as in ExperimentParams, typed by their id). The server is the graph.endpoint setting,
   * asked through the app's HTTP client; without one, assigned values are only those given
   * through put(). A failed fetch throws an IOException, a bad answer (or an unknown parameter) a
   * JSONException; either leaves the assignments as they were. Then onSynced hears the experiments
   * that were added, removed or given another group or parameters.
   */
  public void sync() throws IOException, JSONException {
    String endpoint = System.getProperty("graph.endpoint");
    if (endpoint == null) {
      return;
    }
    Request request = new Request.Builder()
        .url(endpoint + "/v2.6/mobile_gatekeepers")
        .post(new FormBody.Builder().add("query", "[]").build())
        .build();
    JSONObject experiments;
    try (Response response = httpClient.get().newCall(request).execute()) {
      if (!response.isSuccessful()) {
        throw new IOException("Experiment sync failed: HTTP " + response.code());
      }
      experiments = new JSONObject(response.body().string()).getJSONObject("experiments");
    }
    Map<Object, Object> values = new ConcurrentHashMap<>();
    Map<String, String> nowSynced = new HashMap<>();
    for (Iterator<String> names = experiments.keys(); names.hasNext(); ) {
      String name = names.next();
      nowSynced.put(name, experiments.getJSONObject(name).toString());
      values.put(name, experiments.getJSONObject(name).getString("group"));
      JSONObject params = experiments.getJSONObject(name).optJSONObject("params");
      for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext(); ) {
        String key = keys.next();
        values.put(paramId(key), typed(paramId(key), params.getString(key)));
      }
    }
    Set<String> changed = new LinkedHashSet<>(synced.keySet());
    changed.addAll(nowSynced.keySet());
    changed.removeIf(name -> Objects.equals(synced.get(name), nowSynced.get(name)));
    assigned.clear();
    assigned.putAll(values);
    synced = nowSynced;
    if (!changed.isEmpty()) {
      onSynced.accept(changed);
    }
  }

  /** The id of the named parameter: a Short, Character or Integer. */
  private static Object paramId(String name) throws JSONException {
    try {
      Field field = ExperimentParams.class.getField(name);
      return field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new JSONException("Unknown experiment parameter: " + name);
    }
  }

  /** The value as the id's type reads it: a boolean, a string or a number. */
  private static Object typed(Object id, String value) throws JSONException {
    if (id instanceof Short) {
      return value.equals("1") || Boolean.parseBoolean(value);
    }
    if (id instanceof Character) {
      return value;
    }
    try {
      return value.contains(".") ? (Object) Double.valueOf(value) : (Object) Long.valueOf(value);
    } catch (NumberFormatException e) {
      throw new JSONException("Not a number: " + value);
    }
  }

  /** @return the names of the experiments that have an assigned or overridden value */
  public Set<String> getExperimentNames() {
    Set<String> names = new LinkedHashSet<>();
    for (Object key : assigned.keySet()) {
      if (key instanceof String) {
        names.add((String) key);
      }
    }
    for (Object key : overrides.keySet()) {
      if (key instanceof String) {
        names.add((String) key);
      }
    }
    return names;
  }
}
