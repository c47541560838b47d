/*
 * Matches an update that is currently installing and whose revision equals the versionCode of a
 * given PackageInfo.
 */
package com.facebook.oxygen.appmanager.update.core;

import android.content.pm.PackageInfo;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Predicate;

class InstallingVersionPredicate implements Predicate<UpdateInfo> {
    final PackageInfo info;

    final UpdateInstaller outer;

    InstallingVersionPredicate(final UpdateInstaller outer, final PackageInfo info) {
      super();
      this.outer = outer;
      this.info = info;
    }

    @Override
    public boolean apply(final UpdateInfo update) {
      // Both conditions must hold: versionCode 120 matches an INSTALLING update with revision 120,
      // but not a QUEUED_INSTALL update with the same revision.
      return update.getState() == UpdateInfoContract.UpdateState.INSTALLING && update.getRevision() == this.info.versionCode;
    }
  }
