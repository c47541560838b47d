/*
 * Opens a read-only file descriptor for one module file of a session, given the caller's package
 * and a URI. The URI parser checks that the package in the URI matches the caller. The session is
 * then fetched through the query manager and checked for ownership and for the QUEUED_INSTALL
 * state. The module entry is found with ModuleNameMatcher, its downloaded file must exist on disk,
 * and the APK verifier must accept it before the file is opened. Each failed check throws, so a
 * descriptor is returned only after every check passes.
 */
package com.facebook.oxygen.appmanager.modules.api.session;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.ApkVerifier;
import com.facebook.oxygen.appmanager.update.core.UpdateQueryManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.apklite.ApkLiteParseException;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Opens a verified module file of a session owned by the caller.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModuleFileHandler {
  // Resolved before the constructor assigns injectionContext, so it receives null here.
  private final Provider<ApkVerifier> moduleVerifier =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.APK_VERIFIER, this.injectionContext);
  private final Provider<UpdateQueryManager> updateSessions =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_QUERY_MANAGER);

  static class ModuleFileRequest {

    public final String packageName;
    public final long sessionId;
    public final String moduleName;

    private ModuleFileRequest(String packageName, long sessionId, String moduleName) {
      this.packageName = packageName;
      this.sessionId = sessionId;
      this.moduleName = moduleName;
    }

    public static ModuleFileRequest parse(String packageName, Uri sessionRequest) {
      if (StringUtils.isNullOrEmpty((CharSequence) packageName)) {
        throw new IllegalArgumentException("No package name");
      }
      // Expected path: <package>/<segment>/<session id>/<module name>
      List<String> routing = sessionRequest.getPathSegments();
      // Exactly four segments are required; for a path /pkg/s/42/base the segments are pkg, s, 42
      // and base, giving package pkg, session 42 and module base, while the second segment is
      // never read.
      if (routing.size() != 4) {
        throw new IllegalArgumentException("Invalid uri: " + sessionRequest);
      }
      String target = routing.get(0);
      // A non-numeric third segment makes Long.parseLong throw NumberFormatException, which is
      // itself an IllegalArgumentException.
      long sessionId = Long.parseLong(routing.get(2));
      String moduleName = routing.get(3);
      // This check compares the URI package with the caller, and the session record is compared
      // again later, so both must agree.
      if (!packageName.equals(target)) {
        throw new SecurityException(
            StringUtils.format(
                "Access denied. Caller %s requesting session of %s",
                packageName,
                target));
      }
      return new ModuleFileRequest(target, sessionId, moduleName);
    }
  }

  public ModuleFileHandler(InjectionContext injectionContext) {
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  public static final ModuleFileHandler create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new ModuleFileHandler(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  private InjectionContext injectionContext;

  public ParcelFileDescriptor openModuleFile(String packageName, Uri uri) {
    return openSessionModule(ModuleFileRequest.parse(packageName, uri));
  }

  /**
   * Lombok's SneakyThrows lets the FileNotFoundException cases below propagate without being
   * declared here or on openModuleFile.
   */
  @SneakyThrows
  private ParcelFileDescriptor openSessionModule(ModuleFileRequest request) {
    UpdateInfo sessionUpdate = updateSessions.get().getModuleUpdate(request.sessionId);
    if (sessionUpdate == null) {
      throw new IllegalArgumentException(
          StringUtils.format("Session %d not found", request.sessionId));
    } else if (!sessionUpdate.getPackageName().equals(request.packageName)) {
      throw new SecurityException(
          StringUtils.format("Access denied. Unallowed to view session %d", request.sessionId));
    }
    UpdateInfoContract.UpdateState updateState = sessionUpdate.getState();
    // Files are served only while the session is queued for install; in any other state the file
    // is reported as not available.
    if (updateState != UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
      throw new FileNotFoundException("Module file is not available");
    }
    // With a default of null, find returns null when no event matches rather than throwing.
    UpdateModuleInfo moduleUpdate = Iterables.find(
        sessionUpdate.getEvents(),
        new ModuleNameMatcher(this, request),
        null);
    if (moduleUpdate == null) {
      throw new FileNotFoundException(
          StringUtils.format(
              "Module %s not found in session %d",
              request.moduleName,
              request.sessionId));
    }
    String modulePath = moduleUpdate.getExtras().getDownloadLocalFile(null);
    if (StringUtils.isNullOrEmpty((CharSequence) modulePath)) {
      throw new FileNotFoundException("Module file path not found");
    }
    File moduleFile =
        toFile(modulePath);
    // Both checks are needed, because a path that exists but is a directory must also be rejected.
    if (!moduleFile.exists() || !moduleFile.isFile()) {
      throw new FileNotFoundException("Module file not found");
    }
    // Verification runs against both the session and the module records, so the file on disk must
    // match what this session expects before it is handed out.
    try {
      ApkVerifier.VerificationResult verificationResult =
          moduleVerifier.get().verifyModuleApk(moduleFile, sessionUpdate, moduleUpdate);
      if (!verificationResult.verified) {
        throw new SecurityException(
            StringUtils.format("Module file failed verification: %s", verificationResult.code));
      }
    } catch (IOException | ApkLiteParseException | GeneralSecurityException e) {
      // Checked failures from reading or parsing the APK are wrapped, so callers see
      // SecurityException for every kind of verification failure.
      throw new SecurityException("Failed module file verification", e);
    }
    ParcelFileDescriptor descriptor =
        ParcelFileDescriptor.open(moduleFile, ParcelFileDescriptor.MODE_READ_ONLY);
    if (descriptor == null) {
      throw new FileNotFoundException("Failed to open file");
    }
    return descriptor;
  }

  /**
   * Overridable, so a subclass can change how a stored path maps to a File.
   */
  protected File toFile(String filePath) {
    return new File(filePath);
  }
}
