package com.facebook.oxygen.appmanager.sso;

import android.text.TextUtils;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.google.common.collect.ImmutableList;

/**
 * Registry of known auth receivers, in priority order.
 */
public class AuthReceiverRegistry {
/**
 * Apps listed earlier take priority.
 */
private final static ImmutableList<AuthReceiverEntry> authReceivers = ImmutableList.of(
    new AuthReceiverEntry(
        DebugFlags.PRIMARY_SSO_PACKAGE,
        "com.facebook.oxygen.preloads.integration.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver"),
    new AuthReceiverEntry(
        DebugFlags.SECONDARY_SSO_PACKAGE,
        "com.facebook.oxygen.preloads.integration.dogfooding.AuthListener$EmployeeLoggedInMarkerReceiver"));

public static final AuthReceiverRegistry getInstance(InjectionContext unused, Object obj) {
  // Each call returns a new object, but all share the one static list.
  return new AuthReceiverRegistry();
}

/**
 * Gets all auth receiver entries.
 */
public ImmutableList<AuthReceiverEntry> getAuthReceivers() {
  return authReceivers;
}

/**
 * Checks whether the specified package is registered.
 *
 * @param packageName the package name
 */
public boolean hasReceiverFor(String packageName) {
  return findReceiver(packageName) != null;
}

/**
 * Finds a package in the registry.
 *
 * @param packageName the package name
 */
public AuthReceiverEntry findReceiver(String packageName) {
  // A null name is never registered.
  if (packageName == null) {
    return null;
  }

  // The first entry in list order wins.
  for (final AuthReceiverEntry entry : authReceivers) {
    if (TextUtils.equals(entry.packageName, packageName)) {
      return entry;
    }
  }

  return null;
}

/**
 * Compares priority of two packages according to the order above.
 *
 * @param packageName1 the first package
 * @param packageName2 the second package
 * @return 0 if both are equal or neither is listed, 1 if the first package comes earlier,
 *     -1 if the second package comes earlier
 */
public int comparePackagePriority(String packageName1, String packageName2) {
  // Two nulls or two identical names give 0.
  if (TextUtils.equals(packageName1, packageName2)) {
    return 0;
  }

  // The loop stops at whichever name appears first in the list, so PRIMARY against SECONDARY gives
  // 1. A listed package outranks an unlisted one: with only packageName2 listed, the result is -1.
  for (final AuthReceiverEntry entry : authReceivers) {
    if (TextUtils.equals(packageName1, entry.packageName)) {
      return 1;
    }

    if (TextUtils.equals(packageName2, entry.packageName)) {
      return -1;
    }
  }

  return 0;
}
}
