package com.facebook.inject;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.annotation.Annotation;

/**
 * An injector of its own rather than a context of another: subclasses say where its scope,
 * factory and scoped objects come from.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class BaseInjector extends InjectionContext {

  @Override
  public abstract InjectionContext getScope();

  @Override
  public abstract Factory getFactory();

  @Override
  public abstract InjectionContext asInjector();

  @Override
  public abstract ScopedObject getScopedObject();

  @Override
  public abstract <B extends Bindable> B getBinding(Class<? extends Annotation> bindingAnnotation);

  @Override
  public InjectionContext getInjector() {
    return this;
  }

  @Override
  public InjectionContext getApplicationInjector() {
    return getScope().getApplicationInjector();
  }

  @Override
  public InjectionContext getScopedInjector() {
    return this;
  }

  @Override
  public Context getContext() {
    return getScopedObject().getContext();
  }

  /** Entering an injector that has no scope of its own changes nothing. */
  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public void setValue(final Object value) {
  }
}
