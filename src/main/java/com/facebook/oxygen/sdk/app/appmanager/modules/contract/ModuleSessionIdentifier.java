package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

/**
 * Names one module file of a session: the package, the session (update) id and the module.
 */
public class ModuleSessionIdentifier {
  public final String packageName;
  public final long sessionId;
  public final String moduleName;

  private ModuleSessionIdentifier(String packageName, long sessionId, String moduleName) {
    this.packageName = packageName;
    this.sessionId = sessionId;
    this.moduleName = moduleName;
  }

  public static ModuleSessionIdentifier create(String packageName, long sessionId, String moduleName) {
    return new ModuleSessionIdentifier(packageName, sessionId, moduleName);
  }

  /** The file's uri under the modules provider. */
  public String getFileId() {
    return ModulesContract.buildSessionUri(packageName, sessionId).buildUpon()
        .appendPath(moduleName).build().toString();
  }

  Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("package_name", packageName);
    bundle.putLong("session_id", sessionId);
    bundle.putString("module_name", moduleName);
    return bundle;
  }
}
