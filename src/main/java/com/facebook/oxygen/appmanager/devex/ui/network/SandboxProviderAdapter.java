/*
 * Provider that looks up the Secret in the owning gate's injector on every get, without caching
 * the result.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.common.secret.Secret;

import javax.inject.Provider;

class SandboxProviderAdapter implements Provider {

  /**
   * Holds the gate rather than its injector, because the gate creates this adapter in a field
   * initializer before its constructor sets injector.
   */
  final SandboxGate owner;

  public Secret provide() {
    return (Secret) InjectorRegistry.getInstance(BindingKeys.RESOLVER_ID, owner.injector);
  }

  @Override
  public Object get() {
    return provide();
  }

  SandboxProviderAdapter(SandboxGate owner) {
    this.owner = owner;
  }
}
