/*
 * Builds a one-row-per-update MatrixCursor. Each row turns an update's state and flow into exposed
 * codes through fixed lookup tables. Download figures come from an optional download record, and
 * two flags come from the update state.
 */
package com.facebook.oxygen.appmanager.nekodirect.service;

import android.database.MatrixCursor;

import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class NekoDirectCursor extends MatrixCursor {
  // Maps internal update state values to the state codes exposed by this cursor.
  public static final Map<Integer, Integer> STATE_CODES = ImmutableMap.<Integer, Integer>builder()
      .put(589825, 1)
      .put(655392, 2)
      .put(655408, 3)
      .put(655424, 4)
      .put(655376, 5)
      .put(655440, 6)
      .put(655441, 13)
      .put(655456, 7)
      .put(131184, 8)
      .put(131200, 9)
      .put(262656, 10)
      .put(262400, 11)
      .put(262912, 12)
      .build();

  // Maps internal update flow values to the flow codes exposed by this cursor.
  private static final Map<Integer, Integer> FLOW_CODES = ImmutableMap.<Integer, Integer>builder()
      .put(1, 100)
      .put(2, 101)
      .put(3, 102)
      .build();

  /**
   * Column order must match the value order passed to addRow below, since MatrixCursor pairs them
   * by position.
   */
  private static final String[] COLUMNS = new String[] { "_id",
      "package_name",
      "version_code",
      "state",
      "flow",
      "is_cancelable",
      "dl_status",
      "dl_reason",
      "dl_total",
      "dl_progress",
      "should_track_changes" };

  public NekoDirectCursor() {
    // 1 is the initial row capacity.
    super(COLUMNS, 1);
  }

  public void addUpdateRow(UpdateInfo updateInfo, Optional<DownloadInfo> downloadInfo) {
    UpdateInfoContract.UpdateState updateState = updateInfo.getState();
    // A state missing from STATE_CODES is written as 0. For example, 655441 maps to 13, but any
    // unlisted value maps to 0.
    Integer stateConst = STATE_CODES.get(updateState.asInt());
    if (stateConst == null) {
      stateConst = 0;
    }

    // An unlisted flow is written as 0, just as an unlisted state is.
    Integer flow = FLOW_CODES.get(updateInfo.getFlow().asInt());
    if (flow == null) {
      flow = 0;
    }

    int cancelable = 0;
    int shouldTrack = 0;
    int dlStatus = 0;
    int dlReason = 0;
    long dlTotalSize = 0;
    long dlCurrentSize = 0;

    // With no download record, status, reason, total and progress all stay 0.
    if (downloadInfo.isPresent()) {
      dlStatus = downloadInfo.get().status.asInt();
      dlReason = downloadInfo.get().reason.asInt();
      dlTotalSize = downloadInfo.get().totalSize;
      dlCurrentSize = downloadInfo.get().currentSize;
    }
    if (updateState.isCancelable()) {
      cancelable = 1;
    }
    // Rows in a non-final state are flagged so readers know further changes may follow.
    if (!updateState.isFinal()) {
      shouldTrack = 1;
    }

    addRow(new Object[] { updateInfo.getUpdateId(),
        updateInfo.getPackageName(),
        updateInfo.getRevision(),
        stateConst,
        flow,
        cancelable,
        dlStatus,
        dlReason,
        dlTotalSize,
        dlCurrentSize,
        shouldTrack });
  }
}
