/*
 * Builds UpdateModuleInfo instances with this factory as their injection context. It enters the
 * factory's scope around the constructor and exits it in finally, so the module's
 * field-initialized providers resolve there and the scope is left even if construction throws.
 */
package com.facebook.oxygen.appmanager.update.info;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.extras.Extras;

public class UpdateModuleInfoFactory extends AbstractAssistedProvider<UpdateModuleInfo> {
  public UpdateModuleInfoFactory(InjectionContext injector) {
    super(injector);
  }

  public UpdateModuleInfo create(
      long moduleId,
      long updateId,
      String name,
      int revisionCode,
      Extras extras) {
    try {
      InjectorRegistry.enterScope(this);
      return new UpdateModuleInfo(
          this,
          moduleId,
          updateId,
          name,
          revisionCode,
          extras);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
