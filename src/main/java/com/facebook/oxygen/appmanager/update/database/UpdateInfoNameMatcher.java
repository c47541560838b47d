/*
 * Guava predicate that keeps updates whose package name equals the given name exactly; findByName
 * passes it to UpdateInfoStore.filter.
 */
package com.facebook.oxygen.appmanager.update.database;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Predicate;

class UpdateInfoNameMatcher implements Predicate<UpdateInfo> {
  final UpdateInfoStore store;
  final String name;

  UpdateInfoNameMatcher(UpdateInfoStore store, String packageName) {
    this.store = store;
    this.name = packageName;
  }

  @Override
  public boolean apply(UpdateInfo updateInfo) {
    // A null entry is rejected before its package name is read.
    return updateInfo != null && updateInfo.getPackageName().equals(this.name);
  }
}
