/*
 * Selects updates for one package that are not final and whose scope, read with APP as the
 * default, is anything but MODULE.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Predicate;

class AppUpdatePredicate implements Predicate<UpdateInfo> {
  final UpdateManager manager;

  final String packageName;

  AppUpdatePredicate(UpdateManager manager, String pkg) {
    this.manager = manager;
    this.packageName = pkg;
  }

  @Override
  public boolean apply(UpdateInfo input) {
    // An update with no stored scope counts as APP and passes the scope check.
    return !input.isFinal() && input.getPackageName().equals(this.packageName) && input.getSnapshot().getScope(UpdateInfoContract.Scope.APP) != UpdateInfoContract.Scope.MODULE;
  }
}
