package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Base of the factories that build a T from run-time arguments; the factory is itself the injector
 * the new object resolves its bindings through.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class AbstractAssistedProvider<T> extends InjectionContext {
  protected AbstractAssistedProvider(final InjectionContext injector) {
    super(0, injector);
  }
}
