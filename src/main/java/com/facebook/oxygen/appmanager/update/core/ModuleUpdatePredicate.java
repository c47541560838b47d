/*
 * Selects module-scoped updates for one package in any state, final ones included, for filtering
 * the update store.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Predicate;

class ModuleUpdatePredicate implements Predicate<UpdateInfo> {
    final String packageName;

    final UpdateQueryManager outer;

    ModuleUpdatePredicate(final UpdateQueryManager outer, final String packageName) {
      super();
      this.outer = outer;
      this.packageName = packageName;
    }

    @Override
    public boolean apply(final UpdateInfo update) {
      // A null update is rejected before it is dereferenced. Unlike ActiveModuleUpdatePredicate,
      // this predicate does not exclude final updates.
      return (update != null) && update.getPackageName().equals(this.packageName) && update.getSnapshot().getScope(UpdateInfoContract.Scope.APP) == UpdateInfoContract.Scope.MODULE;
    }
  }
