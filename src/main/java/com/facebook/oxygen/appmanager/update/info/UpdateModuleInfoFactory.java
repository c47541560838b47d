package com.facebook.oxygen.appmanager.update.info;

import com.facebook.inject.AssistedFactory;
import com.facebook.inject.Injector;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.extras.Extras;

public class UpdateModuleInfoFactory extends AssistedFactory<UpdateModuleInfo> {
  public UpdateModuleInfoFactory(Injector injector) {
    super(injector);
  }

  /**
   * The factory is set as the current injector while the module is constructed, and restore runs
   * in finally even if the constructor throws.
   */
  public UpdateModuleInfo create(
      long moduleId,
      long updateId,
      String name,
      int revisionCode,
      Extras extras) {
    try {
      InjectorRegistry.setCurrent(this);
      return new UpdateModuleInfo(
          this,
          moduleId,
          updateId,
          name,
          revisionCode,
          extras);
    } finally {
      InjectorRegistry.restore();
    }
  }
}
