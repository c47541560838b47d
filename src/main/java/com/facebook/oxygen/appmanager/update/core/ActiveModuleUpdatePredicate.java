/*
 * Selects stored updates that are not yet final, belong to one package and are module-scoped, so a
 * collection of updates can be filtered down to the active module work for that package.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Predicate;

class ActiveModuleUpdatePredicate implements Predicate<UpdateInfo> {
    final String packageName;

    final ModulesManager manager;

    ActiveModuleUpdatePredicate(ModulesManager manager, final String packageName) {
      super();
      this.manager = manager;
      this.packageName = packageName;
    }

    @Override
    public boolean apply(final UpdateInfo update) {
      // The scope is read with APP passed as the argument, and the update matches only when MODULE
      // comes back, so app-scoped updates for the same package are rejected along with final ones.
      return !update.isFinal() && update.getPackageName().equals(this.packageName) && update.getSnapshot().getScope(UpdateInfoContract.Scope.APP) == UpdateInfoContract.Scope.MODULE;
    }
  }
