package com.facebook.oxygen.preloads.sdk.installer.contract;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import java.util.List;

/**
 * How the app manager talks to the installer: its bound service, the API version it declares in
 * its manifest meta-data, and the keys of the result bundles it answers with.
 */
public class InstallerContract {
  static final String SERVICE_CLASS = SdkConstants.INSTALLER_PACKAGE + ".InstallerService";
  static final String META_API_VERSION = "installer_api_version";
  static final String RESULT_CODE = "result_code";
  static final String ERROR_CODE = "error_code";
  static final String ERROR = "error";
  static final String ERROR_CATEGORY = "error_category";
  static final String ERROR_MESSAGE = "error_message";
  static final String RUNNING_APP_PROCESSES = "running_app_processes";

  public static ComponentName getServiceComponent() {
    return new ComponentName(SdkConstants.INSTALLER_PACKAGE, SERVICE_CLASS);
  }

  public static Intent createBindIntent() {
    return new Intent().setComponent(getServiceComponent());
  }

  /** -1 when the installer is missing or declares no version. */
  public static int getApiVersion(PackageManager packageManager) {
    Bundle metaData = getMetaData(packageManager);
    return metaData == null ? -1 : metaData.getInt(META_API_VERSION, -1);
  }

  static Bundle getMetaData(PackageManager packageManager) {
    try {
      ApplicationInfo info =
          packageManager.getApplicationInfo(SdkConstants.INSTALLER_PACKAGE, PackageManager.GET_META_DATA);
      return info.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static int getResultCode(Bundle result) {
    return result.getInt(RESULT_CODE, ErrorCodes.INVALID_ERROR_CODE);
  }

  public static int getErrorCode(Bundle result) {
    return result.getInt(ERROR_CODE, ErrorCodes.INVALID_ERROR_CODE);
  }

  /** The exception the installer sent back, or null when it succeeded or sent no extras. */
  public static Throwable getError(Bundle result) {
    return result == null ? null : (Throwable) result.getSerializable(ERROR);
  }

  /** The category of a soft error the installer rerouted to the app manager. */
  public static String getErrorCategory(Intent intent) {
    return intent.getStringExtra(ERROR_CATEGORY);
  }

  public static String getErrorMessage(Intent intent) {
    return intent.getStringExtra(ERROR_MESSAGE);
  }

  /** The processes the installer sees running, answered to a running-processes request. */
  public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Bundle result) {
    return result.getParcelableArrayList(RUNNING_APP_PROCESSES);
  }
}
