/*
 * Provider that hands value and context requests to a ScopedBinding, while scope, factory and
 * binding lookups still go to the ServiceLocator. getValue enters the binding's scope, and
 * setValue exits it with the object returned earlier.
 */
package com.facebook.inject;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class DelegatingProvider extends AbstractInjector {
  private final ScopedBinding delegate;
  private boolean loaded = false;

  public DelegatingProvider(final ServiceLocator injector, final ScopedBinding delegate) {
    super(injector);
    this.delegate = delegate;
  }

  @Override
  public Object getValue() {
    return delegate.enterScope();
  }

  @Override
  public void setValue(final Object value) {
    delegate.exitScope((ScopedObject) value);
  }

  @Override
  public Context getContext() {
    return delegate.getContext();
  }
}
