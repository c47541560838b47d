/*
 * Produces a readable string for an UpdateModuleInfo: its identity fields followed by its extras.
 * The extras are listed with their keys sorted, so the output order stays stable whatever the
 * map's own order.
 */
package com.facebook.oxygen.appmanager.update.info;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Builds string descriptions of update module infos.
 */
public class UpdateModuleInfoFormatter {
  public static String describe(UpdateModuleInfo updateModuleInfo) {
    return MoreObjects.toStringHelper(UpdateInfo.class)
        .add("moduleId", updateModuleInfo.getModuleId())
        .add("updateId", updateModuleInfo.getUpdateId())
        .add("name", updateModuleInfo.getName())
        .add("revisionCode", updateModuleInfo.getRevisionCode())
        .add("extras", formatExtras(updateModuleInfo))
        .toString();
  }

  // Lists the extras sorted by key
  private static String formatExtras(UpdateModuleInfo updateModuleInfo) {
    MoreObjects.ToStringHelper formatter = MoreObjects.toStringHelper("");
    List<String> keys = new ArrayList<>(updateModuleInfo.getExtras().getMap().keySet());
    Collections.sort(keys);
    for (String key: keys) {
      formatter.add(key, getExtraValue(updateModuleInfo, key));
    }
    return formatter.toString();
  }

  public static String getExtraValue(UpdateModuleInfo updateModuleInfo, String key) {
    // String.valueOf turns a missing key or null value into the text "null" rather than throwing.
    return String.valueOf(updateModuleInfo.getExtras().getMap().get(key));
  }
}
