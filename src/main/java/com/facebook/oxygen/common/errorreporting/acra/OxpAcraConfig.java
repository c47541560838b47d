package com.facebook.oxygen.common.errorreporting.acra;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;

/** The crash report fields of the app: its custom fields and the fields a report may carry. */
public class OxpAcraConfig {

  /** Custom fields the app adds to crash reports; the field name is the lower-case constant. */
  public enum CustomFields {
    ACRA_RESTRICTED_MODE,
    DROPPED_FIELDS,
    SOFT_ERROR_CATEGORY,
    SOFT_ERROR_MESSAGE,
    PROCESS_NAME_ON_START,
    OXP_DEVICE_ID,
    PARTNER_ID,
    SIGNATURE_TYPE,
    FIRST_MCC_MNC,
    LATEST_MCC_MNC,
    GATEKEEPERS,
    QUICK_EXPERIMENTS,
    MODULES_INSTALLED,
    PRELOAD_SDK_TYPE,
    PRELOAD_SDK_OPERATIONAL,
    PRELOAD_SDK_ISSUES,
    PRELOAD_SDK_ALT,
    PRELOAD_SDK_APPMANAGER_PACKAGE_NAME,
    PRELOAD_SDK_APPMANAGER_VERSION_CODE,
    PRELOAD_SDK_APPMANAGER_VERSION_NAME,
    PRELOAD_SDK_APPMANAGER_TARGET_SDK,
    PRELOAD_SDK_APPMANAGER_API_LEVEL,
    PRELOAD_SDK_APPMANAGER_ENABLED,
    PRELOAD_SDK_APPMANAGER_ORIGIN,
    PRELOAD_SDK_APPMANAGER_TYPE,
    PRELOAD_SDK_INSTALLER_PACKAGE_NAME,
    PRELOAD_SDK_INSTALLER_VERSION_CODE,
    PRELOAD_SDK_INSTALLER_VERSION_NAME,
    PRELOAD_SDK_INSTALLER_TARGET_SDK,
    PRELOAD_SDK_INSTALLER_API_LEVEL,
    PRELOAD_SDK_INSTALLER_ENABLED,
    PRELOAD_SDK_INSTALLER_ORIGIN,
    PRELOAD_SDK_INSTALLER_TYPE,
    PRELOAD_SDK_INSTALLER_PRIVILEGES;

    public String getFieldName() {
      return name().toLowerCase(Locale.US);
    }
  }

  /**
   * Fields a sent report may keep: what identifies the build, device and crash, the app's flavor
   * and name (AcraInitializer), and the custom fields. CrashReportSender drops every other field.
   */
  public static final ImmutableSet<String> ALLOWED_FIELDS = allowedFields();

  private static ImmutableSet<String> allowedFields() {
    ImmutableSet.Builder<String> fields =
        ImmutableSet.<String>builder()
            .add(
                "REPORT_ID",
                "APP_VERSION_CODE",
                "APP_VERSION_NAME",
                "PACKAGE_NAME",
                "PROCESS_NAME",
                "ANDROID_VERSION",
                "BRAND",
                "PHONE_MODEL",
                "USER_CRASH_DATE",
                "STACK_TRACE",
                "EXCEPTION_CAUSE",
                "app_flavor",
                "app_name");
    for (CustomFields field : CustomFields.values()) {
      fields.add(field.getFieldName());
    }
    return fields.build();
  }
}
