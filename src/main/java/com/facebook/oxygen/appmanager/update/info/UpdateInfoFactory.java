/*
 * Builds UpdateInfo instances from caller-supplied values, with the factory itself serving as the
 * injection context. create enters the factory's scope before calling the constructor and leaves
 * it in a finally block. As a result, dependencies the new entry resolves during construction come
 * from this factory's injector, and the scope is exited even if construction throws.
 */
package com.facebook.oxygen.appmanager.update.info;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.extras.Extras;

import java.util.List;
import java.util.Set;

/*
 * Creates UpdateInfo instances within the injection scope of this factory.
 */
public class UpdateInfoFactory extends AbstractAssistedProvider<UpdateInfo> {
  public UpdateInfoFactory(InjectionContext injector) {
    super(injector);
  }

  public UpdateInfo create(
      Long downloadId,
      String packageName,
      Integer updateType,
      Boolean isEnabled,
      List<UpdateModuleInfo> moduleInfos,
      Set<String> tags,
      Extras extras) {
    try {
      InjectorRegistry.enterScope(this);
      return new UpdateInfo(
          this,
          downloadId,
          packageName,
          updateType,
          isEnabled,
          moduleInfos,
          tags,
          extras);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
