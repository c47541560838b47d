/*
 * Describes one module file of a session and carries its ModuleSessionIdentifier, which both keys
 * the file in bundles and yields the uri it is opened by. toBundle and fromBundle move it through
 * the session-state bundle, keeping the package and module names only under the identifier's keys.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.contract;

import android.os.Bundle;

/**
 * One module of a session, ready to be opened through its identifier.
 */
public class ModuleSession {
  public final String packageName;
  public final String moduleName;
  public final int revisionCode;
  public final ModuleSessionIdentifier identifier;

  private ModuleSession(String packageName, String moduleName, int revisionCode, ModuleSessionIdentifier identifier) {
    this.packageName = packageName;
    this.moduleName = moduleName;
    this.revisionCode = revisionCode;
    this.identifier = identifier;
  }

  public static ModuleSession create(
      String packageName, String moduleName, int revisionCode, ModuleSessionIdentifier identifier) {
    return new ModuleSession(packageName, moduleName, revisionCode, identifier);
  }

  public String getName() {
    return moduleName;
  }

  /** The file's uri under the modules provider, to open it with. */
  public String getFileId() {
    return identifier.getFileId();
  }

  static ModuleSession fromBundle(Bundle bundle) {
    String packageName = bundle.getString("package_name");
    String moduleName = bundle.getString("module_name");
    // The identifier is rebuilt from the package, session and module keys, so the stored file_id
    // is never read back; it is derived again.
    return create(packageName, moduleName, bundle.getInt("revision_code"),
        ModuleSessionIdentifier.create(packageName, bundle.getLong("session_id"), moduleName));
  }

  Bundle toBundle() {
    Bundle bundle = identifier.toBundle();
    bundle.putInt("revision_code", revisionCode);
    bundle.putString("file_id", identifier.getFileId());
    return bundle;
  }
}
