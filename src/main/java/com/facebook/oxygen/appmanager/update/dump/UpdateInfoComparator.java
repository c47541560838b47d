/*
 * Orders update infos by ascending update id for the dump output.
 */
package com.facebook.oxygen.appmanager.update.dump;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.Comparator;

class UpdateInfoComparator implements Comparator {
  final UpdateInfoDumper dumper;

  UpdateInfoComparator(UpdateInfoDumper dumper) {
    this.dumper = dumper;
  }

  @Override
  public int compare(Object o, Object o1) {
    return compareIds((UpdateInfo) o,(UpdateInfo) o1);
  }

  public int compareIds(UpdateInfo lhs, UpdateInfo rhs) {
    long lhsId = lhs.getUpdateId();
    long rhsId = rhs.getUpdateId();
    // Compares instead of subtracting, so large long ids cannot overflow an int result. Ids 5 and
    // 9 give -1, and equal ids give 0.
    return lhsId < rhsId ? -1 : lhsId != rhsId ? 1 : 0;
  }
}
