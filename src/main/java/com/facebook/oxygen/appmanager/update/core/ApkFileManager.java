/*
 * Finds where an update's APK file lives and checks whether a file opens as a JAR. getInstance
 * creates one shared instance, and that instance uses the application injector of whichever caller
 * arrives first. getExternalApkFile and getDecompressedApkFile both name the file with
 * UpdateManagerUtils.getUpdateFileName inside a "decompressedApks" folder. The first puts that
 * folder in the external files dir and the second in the sandbox dir from SandboxUtils. isValidJar
 * logs any file that fails to open.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class ApkFileManager {
  private static volatile ApkFileManager _UL_INJECTION_INSTANCE;
  private InjectionContext injector;

  /**
   * The volatile field lets the unlocked null check see a fully built instance, and the second
   * path under the lock builds it. Once the field is set, later parent injectors are ignored. If
   * PooledInjectionContext.obtain returns null, nothing is built and the current field value,
   * possibly null, is returned.
   */
  public static final ApkFileManager getInstance(InjectionContext parentInjector, Object ignore) {
    if (_UL_INJECTION_INSTANCE == null) {
      synchronized (ApkFileManager.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(_UL_INJECTION_INSTANCE, parentInjector);
        if (pooledContext != null) {
          try {
            InjectionContext ctx = parentInjector.getApplicationInjector();
            _UL_INJECTION_INSTANCE = new ApkFileManager(ctx);
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return _UL_INJECTION_INSTANCE;
  }

  public ApkFileManager(InjectionContext injectionContext) {
    this.injector = new InjectionContext(3, injectionContext);
  }

  /**
   * Returns true as soon as the JarFile constructor succeeds. Any Throwable, including Errors, is
   * logged as UPDATE_INVALID_JAR_FILE and gives false. The finally block closes the jar on both
   * paths, and Closeables.close accepts the null left by a failed open.
   */
  public boolean isValidJar(File apkFile) {
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(apkFile);
      return true;
    } catch (Throwable th) {
      ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).logError("UPDATE_INVALID_JAR_FILE", th, "Apk file is not valid: " + apkFile, new Object[0]);
      return false;
    } finally {
      try {
        Closeables.close(jarFile, true);
      } catch (IOException iOException) {
      }
    }
  }

  /**
   * The result of mkdirs is ignored here, so a path is returned even when the folder could not be
   * created.
   */
  public File getExternalApkFile(UpdateInfo updateInfo) {
    File externalFilesDir = ((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.injector)).getExternalFilesDir(null);
    File decompressedApkDir = new File(externalFilesDir, "decompressedApks");
    decompressedApkDir.mkdirs();
    return new File(decompressedApkDir, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).getUpdateFileName(updateInfo));
  }

  /**
   * Returns null only when the folder is missing and mkdirs fails, so callers must check for null.
   * exists() is tested first because mkdirs returns false for a folder that is already there.
   */
  public File getDecompressedApkFile(UpdateInfo updateInfo) {
    File sandboxDir = ((SandboxUtils) ServiceLocator.getInstance(2, BindingIds.BindingKeys.SANDBOX_UTILS, this.injector)).getSandboxDir();
    File decompressedApkDir = new File(sandboxDir, "decompressedApks");
    if (decompressedApkDir.exists() || decompressedApkDir.mkdirs()) {
      return new File(decompressedApkDir, ((UpdateManagerUtils) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).getUpdateFileName(updateInfo));
    }
    return null;
  }
}
