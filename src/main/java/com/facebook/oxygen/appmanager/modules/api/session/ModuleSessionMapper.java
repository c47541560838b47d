package com.facebook.oxygen.appmanager.modules.api.session;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSession;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionIdentifier;
import com.google.common.base.Function;

/**
 * UpdateModuleInfo to ModuleSession mapping function class. Allows mapping change modules from
 * internal representation to the API layer representation.
 */
class ModuleSessionMapper implements Function {

	final UpdateInfo updateInfo;

  ModuleSessionMapper(UpdateInfo updateInfo) {
    this.updateInfo = updateInfo;
  }

  /**
   * Function is used raw, so every element must be an UpdateModuleInfo. Any other type fails with
   * ClassCastException when the element is read.
   */
  @Override
  public Object apply(Object input) {
    return toModuleSession((UpdateModuleInfo) input);
  }

  /**
   * Maps {@link UpdateModuleInfo} to {@link ModuleSession}.
   *
   * @param module the {@link UpdateModuleInfo} to map.
   * @return the corresponding {@link ModuleSession} representing the module.
   */
  public ModuleSession toModuleSession(final UpdateModuleInfo module) {
    // Package name, revision and update id come from the parent update, and only the module name
    // varies. Each identifier is therefore distinct per module within one update.
    return
        ModuleSession.create(
            updateInfo.getPackageName(), module.getName(), updateInfo.getRevision(),
            ModuleSessionIdentifier.create(updateInfo.getPackageName(),
                updateInfo.getUpdateId(), module.getName()));
  }
}
