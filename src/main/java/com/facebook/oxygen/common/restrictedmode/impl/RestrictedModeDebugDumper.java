/*
 * Prints restricted-mode diagnostics for the "restricted-mode" dump label. It shows the
 * controller's restricted and exit-allowed answers, the mode file path and the whole file's
 * contents, which are the appended log lines. The log is read with Guava's Files.toString in the
 * default charset. A read failure, such as a missing file while restricted, prints "failed: " and
 * the exception instead.
 */
package com.facebook.oxygen.common.restrictedmode.impl;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Dumps restricted mode state and logs.
 */
public class RestrictedModeDebugDumper implements Dumpable {
  private final Provider<RestrictedModeController> controllerProvider;
  private final Provider<Context> contextProvider;
  private InjectionContext injectorHolder;

  public static final RestrictedModeDebugDumper create(InjectionContext context, Object unused) {
    try {
      // Enters the given scope only while building the dumper. The finally block restores the
      // previous scope even if construction throws.
      InjectorRegistry.enterScope(context);
      return new RestrictedModeDebugDumper(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeDebugDumper(InjectionContext context) {
    this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectorHolder);
    this.controllerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectorHolder);
    this.injectorHolder = new InjectionContext(0, context);
  }

  @Override
  public void dump(IndentingPrintStream ps) {
    ps.println("restricted mode: " + controllerProvider.get().isRestricted());
    // Reports isExitAllowed, which is true only when unrestricted and the exit_by_user preference
    // is set.
    ps.println("was left by user: " + controllerProvider.get().isExitAllowed());

    File modeFile = RestrictedModeControllerImpl.getModeFile(contextProvider.get());
    ps.println("restricted mode file: " + modeFile);

    ps.println("restricted mode logs: ");
    ps.increaseIndent(2);
    try {
      ps.println(Files.toString(modeFile, Charset.defaultCharset()));
    } catch (IOException e) {
      ps.println("failed: " + e);
    }
    // Runs after the try/catch, so the indent is restored whether or not the read failed.
    ps.decreaseIndent(2);
  }

  @Override
  public String getLabel() {
    return "restricted-mode";
  }
}
