/*
 * Reads module updates from UpdateInfoStore, either by id or as a set for one package through
 * ModuleUpdatePredicate. The lookup by id returns null when the update is missing or not
 * module-scoped. Two static helpers turn a release's module list, or an update's events, into sets
 * of names, dropping duplicates and ignoring order.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateQueryManager {
  /**
   * Lazily created singleton; volatile for the double-checked null test in getInstance.
   */
  private static volatile UpdateQueryManager sInstance;
  private InjectionContext injector;

  public static final UpdateQueryManager getInstance(final InjectionContext injectorLike,
      final Object staticInitIgnored) {
    if (sInstance == null) {
      synchronized (UpdateQueryManager.class) {
        final InjectionContext injectorLike2;
        // Built only when a pooled injection context is obtained; the context is released in
        // finally.
        final PooledInjectionContext pooledApC =
            PooledInjectionContext.obtain(sInstance, injectorLike);
        if (pooledApC != null) {
          try {
            sInstance = new UpdateQueryManager(injectorLike2 = injectorLike.getApplicationInjector());
          } finally {
            pooledApC.release();
          }
        }
      }
    }
    return sInstance;
  }

  public UpdateQueryManager(final InjectionContext injectorLike) {
    this.injector = new InjectionContext(1, injectorLike);
  }

  /**
   * Accessors
   */

  public static Set<String> getModuleNames(final ReleaseInfo release) {
    // The names are collected into a HashSet, so modules [a, b, a] give {a, b}; a null module
    // entry adds a null element through ModuleNameFunction.
    return Sets.newHashSet(Lists.transform(release.modules, new ModuleNameFunction()));
  }

  public static Set<String> getPackageNames(final UpdateInfo update) {
    // Does the same for the update's events; DeleteStage uses this set as the list of modules to
    // uninstall.
    return new HashSet(Lists.transform(update.getEvents(), new PackageNameFunction()));
  }

  /**
   * Public interface
   */

  public UpdateInfo getModuleUpdate(final long updateId) {
    final Optional<UpdateInfo> opt = ((UpdateInfoStore) ServiceLocator.getInstance(0,
            BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injector))
        .get(updateId);
    // A missing update yields null rather than an Optional, so callers must check for null.
    if (!opt.isPresent()) {
      return null;
    }
    final UpdateInfo update = opt.get();
    // The scope is read with APP as the argument, and anything other than MODULE also yields null,
    // so null covers both a missing update and the wrong scope.
    if (update.getSnapshot().getScope(UpdateInfoContract.Scope.APP) != UpdateInfoContract.Scope.MODULE) {
      return null;
    }
    return update;
  }

  public Set<UpdateInfo> getModuleUpdatesForPackage(final String packageName) {
    // The filtered updates are copied into a new HashSet, and final updates are included.
    return new HashSet(((UpdateInfoStore) ServiceLocator.getInstance(0,
            BindingIds.BindingKeys.UPDATE_INFO_STORE, this.injector))
        .filter(new ModuleUpdatePredicate(this, packageName)));
  }
}
