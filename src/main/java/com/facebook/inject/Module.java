package com.facebook.inject;

/**
 * A group of bindings. The root module of a process (see rootmodule.RootModules) adds them to the
 * table of the injector that ServiceLocator.create builds.
 */
public interface Module {
  void configure(BindingTable bindings);
}
