package com.facebook.inject.rootmodule;

import com.facebook.common.process.ProcessInfo;
import com.facebook.inject.Module;

/**
 * Chooses the root module of a process. Every process of the app uses the same bindings.
 */
public final class RootModules {
  private RootModules() {}

  public static Module getRootModuleForProcess(final ProcessInfo processInfo) {
    return new AppRootModule();
  }
}
