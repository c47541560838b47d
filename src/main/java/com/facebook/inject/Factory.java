package com.facebook.inject;

/**
 * Builds the instance of a binding key for an injector; an injector's getFactory() returns it.
 */
public interface Factory {
  Object getInstance(int key, InjectionContext injector);
}
