package com.facebook.oxygen.appmanager.update.info;

import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo.UpdateInfoSnapshot;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.BinaryType;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Scope;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseDownloaderApi;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.ErrorCodes;
import com.facebook.oxygen.preloads.sdk.installer.contract.codes.StatusCodes;
import com.google.common.base.MoreObjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/** Util functions to format values of fields inside an UpdateInfo object. */
public class UpdateInfoFormatter {
  /**
   * SimpleDateFormat is not thread-safe. Every use goes through formatTime, which locks on this
   * shared instance. The pattern keeps millisecond precision and uses the default time zone.
   */
  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /** Returns a short description of UpdateInfo w/o sensitive information. */
  public static String describe(UpdateInfo updateInfo) {
    return MoreObjects.toStringHelper(UpdateInfo.class)
        .add("id", updateInfo.getUpdateId())
        .add("packageName", updateInfo.getPackageName())
        .add("versionCode", updateInfo.getRevision())
        .add("permissions", updateInfo.getTags().size())
        .add("extras", describeExtras(updateInfo))
        .toString();
  }

  /**
   * Returns a string listing each field in the extras group, sorted by name. Each field is
   * formatted as name=value.
   */
  private static String describeExtras(UpdateInfo updateInfo) {
    MoreObjects.ToStringHelper b = MoreObjects.toStringHelper("");

    // The keys are copied into a list so they can be sorted. The output order then does not depend
    // on the map's iteration order.
    ArrayList<String> keys =
        new ArrayList<>(updateInfo.getSnapshot().getMap().keySet());

    Collections.sort(keys);

    for (String key : keys) {
      b.add(key, describeField(updateInfo, key));
    }

    return b.toString();
  }

  /**
   * Returns description of a field. If field has a non-null value, then its value is returned. If
   * applicable, such value is followed by its domain name in parentheses. If field is null then
   * "null" is returned.
   */
  public static String describeField(UpdateInfo updateInfo, String key) {
    // Every extras value is read as a String. A value of any other type fails this cast with
    // ClassCastException.
    String value = (String) updateInfo.getSnapshot().getMap().get(key);
    if (value == null) {
      return "null";
    }

    String valueExtra = fieldExtra(updateInfo, key);
    if (valueExtra != null) {
      // A named value is printed as "value (name)". Without a name, the raw value is printed
      // alone.
      return value + " (" + valueExtra + ")";
    } else {
      return value;
    }
  }

  /**
   * Returns a string that describes the value of a specific field by mapping its value to a domain
   * understandable name. Returns null if the field is not set or its key is unknown.
   */
  public static String fieldExtra(UpdateInfo updateInfo, String key) {
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    // Unset fields return null before the switch, so the getters' fallback arguments never produce
    // a name for a missing field.
    if (!snapshot.containsKey(key)) {
      return null;
    }

    switch (key) {
      case "created_ts":
        return formatTime(snapshot.getCreatedTs());
      case "release_action":
        return snapshot.getReleaseAction().toString();
      case "release_network":
        return snapshot.getReleaseNetwork().toString();
      case "download_api":
        return snapshot.getDownloadApi(UseDownloaderApi.ANDROID).toString();
      case "flow":
        return snapshot.getFlow().toString();
      case "policy":
        return snapshot.getPolicy().toString();
      case "state":
        return snapshot.getState().toString();
      case "state_ts":
        return formatTime(snapshot.getStateTs());
      // The fallback here is PROVIDER, while installerErrorText falls back to SERVICE for the same
      // field.
      case "installer_api":
        return snapshot.getInstallerApi(UseInstallerApi.PROVIDER).toString();
      case "scope":
        return snapshot.getScope(Scope.APP).toString();
      case "download_status":
        return DownloadStatus.stringify(
            snapshot.getDownloadStatus(DownloadStatus.STATUS_INVALID_CODE.asInt()));
      case "download_reason":
        return DownloadReason.stringify(
            snapshot.getDownloadReason(DownloadReason.REASON_INVALID_CODE.asInt()));
      case "download_binary_type":
        return snapshot.getDownloadBinaryType(BinaryType.FULL).toString();
      case "installer_error_code":
        // This is null when the code has no name for the current installer API and flow, and then
        // only the raw value is shown.
        return installerErrorText(updateInfo);
      case "failed_state":
        return snapshot.getFailedState(UpdateState.NEW).toString();
      case "canceled_state":
        return snapshot.getCanceledState(UpdateState.NEW).toString();
      case "user_approval":
        return snapshot.getUserApproval(UpdateInfoContract.Approval.APPROVED).toString();
      default:
        return null;
    }
  }

  /**
   * Returns description of installer error code. If installer error code is known, then the error
   * code name is returned. If no error code is set, then "null" is returned. Otherwise, error code
   * is returned.
   */
  public static String describeInstallerError(UpdateInfo updateInfo) {
    // Order of preference: the symbolic name first, then "null" when the field is unset, otherwise
    // the raw number.
    String errorText = installerErrorText(updateInfo);
    if (errorText != null) {
      return errorText;
    }

    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    if (!snapshot.containsKey("installer_error_code")) {
      return "null";
    }

    // hasField has already passed, so -10001 is only the getter's fallback argument.
    return Integer.toString(snapshot.getInstallerErrorCode(-10001));
  }

  /**
   * Returns the name of the installer error code. The code is interpreted according to which
   * installer API produced it. Returns null when the code is unset or the API and flow combination
   * has no mapping.
   */
  public static String installerErrorText(UpdateInfo updateInfo) {
    UpdateInfoSnapshot snapshot = updateInfo.getSnapshot();
    if (!snapshot.containsKey("installer_error_code")) {
      return null;
    }

    int status = snapshot.getInstallerErrorCode(-10001);

    Flow flow = updateInfo.getFlow();

    // A missing installer_api is treated as SERVICE, so the code is read as an install or delete
    // error code.
    UseInstallerApi installerApi = snapshot
        .getInstallerApi(UseInstallerApi.SERVICE);

    // The provider, provider v2 and Tritium installers report status codes.
    if (installerApi == UseInstallerApi.PROVIDER ||
        installerApi == UseInstallerApi.PROVIDER_V2 ||
        installerApi == UseInstallerApi.TRITIUM) {
      return StatusCodes.stringifyStatusCode(status);
    }

    if (installerApi == UseInstallerApi.SERVICE ||
        installerApi == UseInstallerApi.PROVIDER_LEGACY) {
      // Flows other than INSTALL, UPDATE and DELETE get no name and fall through to null.
      switch (flow) {
        case INSTALL:
        case UPDATE:
          return ErrorCodes.stringifyErrorCode(status);
        case DELETE:
          return ErrorCodes.stringifyErrorCode(status);
      }
    }

    // No error text found. Error code will be printed.
    return null;
  }

  private static String formatTime(long time) {
    // Locking on the shared formatter serializes all callers.
    synchronized (dateFormat) {
      return dateFormat.format(new Date(time));
    }
  }
}
