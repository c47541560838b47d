package com.facebook.oxygen.sdk.constants;

/**
 * Package names, authorities and permissions shared by the app manager, the installer and the
 * services app of the preload program.
 */
public final class SdkConstants {
  public static final String APP_MANAGER_PACKAGE = "com.facebook.appmanager";
  public static final String INSTALLER_PACKAGE = "com.facebook.system";
  public static final String SERVICES_PACKAGE = "com.facebook.services";
  /** The device owner app of the preload program. */
  public static final String DEVICE_OWNER_PACKAGE = "com.facebook.oxygen.deviceowner";

  /** Authorities of the app manager's providers start with this. */
  public static final String BASE_AUTHORITY = APP_MANAGER_PACKAGE;
  public static final String SDK_AUTHORITY = BASE_AUTHORITY + ".sdk";

  /** Held by the installer; broadcasts to it require it. */
  public static final String INSTALLER_PERMISSION = INSTALLER_PACKAGE + ".permission.INSTALLER";
  /** Guards the app manager's private broadcasts and providers. */
  public static final String APP_MANAGER_PERMISSION = APP_MANAGER_PACKAGE + ".permission.API";
  /** Held by the device owner app; its provisioning broadcasts are sent under it. */
  public static final String PROVISIONING_PERMISSION = DEVICE_OWNER_PACKAGE + ".permission.PROVISIONING";

  public static final int SDK_VERSION = 1;

  /** Packages the Phoenix engine manages: the default, and those whose update setting is skipped. */
  public static final String DEFAULT_PACKAGE_NAME = INSTALLER_PACKAGE;
  public static final String ALWAYS_UPDATABLE_PACKAGE = INSTALLER_PACKAGE;
  public static final String SETTINGS_EXEMPT_PACKAGE = SERVICES_PACKAGE;
  public static final String OTHER_SETTINGS_EXEMPT_PACKAGE = APP_MANAGER_PACKAGE;

  /** The SDK package that hosts the public device-info entry, and its public permission. */
  public static final String PACKAGE_NAME = SERVICES_PACKAGE;
  public static final String PUBLIC_PERMISSION = SERVICES_PACKAGE + ".permission.PUBLIC";

  /** Names the app manager's API callers in verification failures. */
  public static final String VERIFICATION_NAME = "AppManagerApiCaller";

  private SdkConstants() {}
}
