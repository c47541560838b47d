/*
 * Creates a ModuleAdapter for a given package name inside this provider's injector scope. The
 * adapter's registry-resolved fields are therefore looked up within that scope, and finally leaves
 * the scope even if construction throws.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

public class ModuleAdapterFactory extends AbstractAssistedProvider<ModuleAdapter> {

  public ModuleAdapterFactory(final InjectionContext injector) {
    super(injector);
  }

  public ModuleAdapter createAdapter(final String packageName) {
    try {
      InjectorRegistry.enterScope(this);
      return new ModuleAdapter(this, packageName);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
