/*
 * Decides whether diagnostics mode is on and stores the decision in a file named mode inside the
 * app's private diagnostics directory. resolveMode checks the sources in order: an existing mode
 * file (enabled when non-empty), a system flag file, then a secure setting whose SHA-256 hash must
 * match a stored digest. A hit on the flag file or the setting writes a non-empty file. Otherwise
 * an empty file is written, marking the mode as disabled. isEnabled caches the first result per
 * instance, while isEnabledOnNextStart re-resolves on every call. One shared instance is kept in
 * INSTANCE.
 */
package com.facebook.oxygen.common.diagnostics.mode;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Holds the diagnostics mode state. The mode is persisted in a mode file; when that file is missing
 * it is derived from a system flag file or a hashed secure setting.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class DiagnosticsModeState {
  /**
   * evaluated and enabled form the per-instance cache for isEnabled and are guarded by the
   * instance lock.
   */
  private boolean evaluated;
  private boolean enabled;
  private final Provider<Context> contextProvider;
  private final Provider<ContentResolver> resolverProvider;
  private InjectionContext injectionScope;

  /**
   * Shared instance built by the factory method below with double-checked locking; volatile makes
   * the published reference visible to other threads.
   */
  private static volatile DiagnosticsModeState INSTANCE;

  public static final DiagnosticsModeState $ul_$xXXcom_facebook_oxygen_common_diagnostics_mode_DiagnosticsModeState$xXXFACTORY_METHOD(
      InjectionContext $ul_injectionContext, Object unused) {
    // The instance is only built when PooledInjectionContext.obtain returns a scope. If obtain
    // returns null, the method returns whatever INSTANCE currently holds.
    if (INSTANCE == null) {
      synchronized (DiagnosticsModeState.class) {
        PooledInjectionContext $ul_poolScope =
            PooledInjectionContext.obtain(INSTANCE, $ul_injectionContext);
        if ($ul_poolScope != null) {
          try {
            // The constructor runs inside the application-level injector scope, which is entered
            // and exited around it, and the pool scope is released afterward in every case.
            InjectionContext $ul_injectionContext2 = $ul_injectionContext.getApplicationInjector();
            InjectorRegistry.enterScope($ul_injectionContext2);
            try {
              INSTANCE = new DiagnosticsModeState($ul_injectionContext2);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            $ul_poolScope.release();
          }
        }
      }
    }
    return INSTANCE;
  }

  public DiagnosticsModeState(InjectionContext injectionContext) {
    this.contextProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionScope);
    this.resolverProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionScope);
    this.injectionScope = new InjectionContext(0, injectionContext);
  }

  /**
   * The first call resolves the mode, which may create the mode file, and caches the result. Later
   * calls return the cached value even if the file changes afterward.
   */
  public boolean isEnabled() {
    synchronized (this) {
      if (!evaluated) {
        enabled = resolveMode();
        evaluated = true;
      }
    }
    return enabled;
  }

  public boolean isEnabledOnNextStart() {
    return resolveMode();
  }

  /**
   * Only rewrites the file, so the change shows up in the next resolveMode (the next start or
   * isEnabledOnNextStart). The cached isEnabled value is unchanged.
   */
  public void setManualMode(boolean enabled) {
    writeModeFile(enabled, "manual");
  }

  /**
   * Overwrites the mode file. When enabled, it writes one line holding the source description, or
   * <empty> if the description is blank. When disabled, the file is left at zero length. Write
   * failures are only logged, so the previous file may remain.
   */
  private void writeModeFile(boolean enabled, String sourceDescription) {
    File modeFile = getModeFile();
    try {
      PrintStream printStream = new PrintStream(modeFile);
      if (enabled) {
        printStream.println(TextUtils.isEmpty(sourceDescription) ? "<empty>" : sourceDescription);
      }
      printStream.close();
    } catch (IOException e) {
      DebugLogger.debug("diagnostics", "Failed to save diagnostics state: " + e);
    }
  }

  private File getDiagnosticsDir() {
    return contextProvider.get().getDir("diagnostics", Context.MODE_PRIVATE);
  }

  File getModeFile() {
    return new File(getDiagnosticsDir(), "mode");
  }

  /**
   * Only the file's existence and length decide the result; its text is informational. For
   * example, with no mode file, no flag file and no setting, an empty file is written and false is
   * returned. The next call then sees a zero-length file and returns false without checking the
   * other sources again.
   */
  private synchronized boolean resolveMode() {
    File modeFile = getModeFile();
    if (modeFile.exists()) {
      return modeFile.length() > 0;
    }
    if (hasSystemFlagFile()) {
      writeModeFile(true, "system");
      return true;
    }
    if (hasSettingsFlag()) {
      writeModeFile(true, "settings");
      return true;
    }
    writeModeFile(false /*enabled*/, "default");
    return false;
  }

  private boolean hasSystemFlagFile() {
    return new File("/system/etc/fbdebug").exists();
  }

  private boolean hasSettingsFlag() {
    String flagValue = Settings.Secure.getString(resolverProvider.get(), "fbdebug");
    // A missing or empty setting counts as not set.
    return TextUtils.isEmpty(flagValue) ? false : matchesHashedKey(flagValue);
  }

  /**
   * Hashes the value's bytes with SHA-256 and compares the result with the stored 32-byte digest.
   * Any exception, such as the algorithm being unavailable, makes the method return false.
   */
  boolean matchesHashedKey(String value) {
    if (TextUtils.isEmpty(value)) {
      return false;
    }

    byte[] hashedKey =
        new byte[] {
          -32, 77, -42, 99, -27, 102, -47, -58, -110, -52, 10, -13, 58, -71, -24, -24, 101, -12,
          -3, -67, -68, 68, 4, 51, 67, -27, 85, 71, 122, 27, -72, -105
        };
    byte[] bytes = value.getBytes();
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bytes, 0, bytes.length);
      return Arrays.equals(hashedKey, digest.digest());
    } catch (final Throwable t) {
      // no-op
    }
    return false;
  }
}
