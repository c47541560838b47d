/*
 * Maps package names to version codes in memory and converts the map to and from a flat JSON
 * object such as {"a.b":12}. Looking up a missing name returns UNKNOWN_VERSION (-1), so a stored
 * -1 and an absent entry read the same.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageVersionMap {
  public static int UNKNOWN_VERSION = -1;

  private final Map<String, Integer> versions;

  private PackageVersionMap() {
    versions = new HashMap<>();
  }

  public static PackageVersionMap createEmpty() {
    return new PackageVersionMap();
  }

  /**
   * A null string gives an empty map. Malformed JSON, or a value that getInt cannot turn into an
   * int, throws JSONException to the caller.
   */
  public static PackageVersionMap fromJson(String json) throws JSONException {
    final PackageVersionMap versionMap = new PackageVersionMap();

    if (json == null) {
      return versionMap;
    }

    final JSONObject map = new JSONObject(json);
    final Iterator<String> it = map.keys();

    while (it.hasNext()) {
      final String key = it.next();
      versionMap.put(key, map.getInt(key));
    }

    return versionMap;
  }

  /**
   * Replaces any earlier value for the same name.
   */
  public void put(String key, int value) {
    versions.put(key, value);
  }

  public int get(String packageName) {
    if (versions.containsKey(packageName)) {
      return versions.get(packageName);
    }

    return UNKNOWN_VERSION;
  }

  public String toJson() throws JSONException {
    final JSONObject map = new JSONObject();

    for (String key : versions.keySet()) {
      map.put(key, versions.get(key));
    }

    return map.toString();
  }
}
