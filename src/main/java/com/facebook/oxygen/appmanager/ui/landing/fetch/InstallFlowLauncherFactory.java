package com.facebook.oxygen.appmanager.ui.landing.fetch;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/** Creates {@link InstallFlowLauncher} instances for a given package name. */
public class InstallFlowLauncherFactory extends AbstractAssistedProvider<InstallFlowLauncher> {
  public InstallFlowLauncherFactory(InjectionContext context) {
    super(context);
  }

  /**
   * Pushes this factory as the injection context while the launcher is built, so its provider
   * lookups resolve against it; the pop is in finally.
   */
  public InstallFlowLauncher create(String packageName) {
    try {
      InjectorRegistry.enterScope(this);
      return new InstallFlowLauncher(this, packageName);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
