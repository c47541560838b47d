/*
 * Predicate that picks the module entry whose name exactly equals the request's module name.
 * ModuleFileHandler passes it to Iterables.find over a session's events.
 */
package com.facebook.oxygen.appmanager.modules.api.session;

import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.google.common.base.Predicate;

class ModuleNameMatcher implements Predicate<UpdateModuleInfo> {
  final ModuleFileHandler.ModuleFileRequest request;
  final ModuleFileHandler owner;

  ModuleNameMatcher(ModuleFileHandler owner, ModuleFileHandler.ModuleFileRequest request) {
    this.owner = owner;
    this.request = request;
  }

  @Override
  public boolean apply(UpdateModuleInfo updateModuleInfo) {
    return updateModuleInfo.getName().equals(request.moduleName);
  }
}
