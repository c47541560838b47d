package com.facebook.oxygen.preloads.integration.permissions;

/** Permissions of the preload integration that apps of the family declare. */
public class SsoPermissions {
  /** Held by the apps that answer the app manager's dogfooding (employee SSO) broadcasts. */
  public static final String PERMISSION_INTEGRATION_DOGFOODING =
      "com.facebook.oxygen.preloads.integration.permission.DOGFOODING";
}
