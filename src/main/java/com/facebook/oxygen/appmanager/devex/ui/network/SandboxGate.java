/*
 * Decides whether the sandbox server setting can be edited. isSandboxDisabled is true in debug
 * builds, and in other builds only when the Secret from SandboxProviderAdapter is non-empty.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.common.secret.Secret;

import javax.inject.Provider;

public class SandboxGate {

  public static final SandboxGate create(InjectionContext injector, Object obj) {
    // The injector scope is entered only for construction and is exited in finally, even if the
    // constructor throws.
    try {
      InjectorRegistry.enterScope(injector);
      return new SandboxGate(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private final Provider<Secret> sandboxProvider = new SandboxProviderAdapter(this);
  InjectionContext injector;

  public SandboxGate(InjectionContext injector) {
    this.injector = new InjectionContext(0, injector);
  }

  public boolean isSandboxDisabled() {
    return DebugFlags.isDebugBuild() || !Secret.isNullOrEmpty(sandboxProvider.get());
  }

}
