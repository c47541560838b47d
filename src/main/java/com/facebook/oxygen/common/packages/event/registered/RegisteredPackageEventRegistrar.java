/*
 * Initializer that, when run, registers the shared package event receiver with a Context from the
 * injector. This turns on the dynamic path that feeds RegisteredPackageEventWorker.
 */
package com.facebook.oxygen.common.packages.event.registered;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.Initializer;

/** Registers the package event receiver with the application context when run. */
public class RegisteredPackageEventRegistrar implements Initializer {
  private final Provider<Context> context;
  private final Provider<RegisteredPackageEventReceiver> receiver;
  private InjectionContext injectionContext;

  /**
   * Unlike the receiver, no singleton is kept. Each call builds a new registrar inside an entered
   * injector scope, which is exited in finally even if construction throws.
   */
  public static final RegisteredPackageEventRegistrar getInstance(
      final InjectionContext injector, final Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RegisteredPackageEventRegistrar(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RegisteredPackageEventRegistrar(InjectionContext injector) {
    this.context =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    this.receiver =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.registeredPackageEventReceiver, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void run() {
    // Both the receiver and the context are fetched from their providers only here, when run is
    // called.
    receiver.get().register(context.get());
  }
}
