package com.facebook.inject;

/**
 * Base of the modules: holders of the static provideX(InjectionContext, Object) methods that the
 * binding table calls. A module that registers bindings itself overrides configure.
 */
public abstract class InjectionModule implements Module {
  @Override
  public void configure(final BindingTable bindings) {
  }
}
