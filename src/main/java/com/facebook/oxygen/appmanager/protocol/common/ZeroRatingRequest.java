package com.facebook.oxygen.appmanager.protocol.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The packages whose zero rating (free data for their updates) is asked for, each with the hash
 * of its signature.
 */
public class ZeroRatingRequest {
  private final Map<String, String> packages = new LinkedHashMap<>();

  public void addPackage(String packageName, String signatureHash) {
    packages.put(packageName, signatureHash);
  }

  public boolean isEmpty() {
    return packages.isEmpty();
  }

  public Map<String, String> getPackages() {
    return packages;
  }
}
