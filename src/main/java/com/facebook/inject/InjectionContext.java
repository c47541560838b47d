package com.facebook.inject;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.annotation.Annotation;

/**
 * What the code resolves its bindings through: an injector, or the context an object keeps of the
 * injector it was built with ({@code new InjectionContext(0, injector)}). Factories get one as
 * their first argument; InjectorRegistry takes one as the scope of a lookup.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InjectionContext implements ValueProvider {
  private final InjectionContext injector;

  /** For injectors of their own (BaseInjector), which answer the lookups themselves. */
  protected InjectionContext() {
    this.injector = null;
  }

  /**
   * A context that resolves through the given injector. The size is the number of bindings the
   * owner asks for; their instances stay with the injector.
   */
  public InjectionContext(final int size, final InjectionContext injector) {
    this.injector = injector;
  }

  /** The injector this context resolves through. */
  public InjectionContext getInjector() {
    return injector;
  }

  /** The root injector of the process. */
  public InjectionContext getScope() {
    return injector.getScope();
  }

  /** The injector singletons are built with: it enters the application scope. */
  public InjectionContext getApplicationInjector() {
    return injector.getApplicationInjector();
  }

  /** The injector of the scope (activity, service ...) this context belongs to. */
  public InjectionContext getScopedInjector() {
    return injector.getScopedInjector();
  }

  public Factory getFactory() {
    return injector.getFactory();
  }

  public ScopedObject getScopedObject() {
    return injector.getScopedObject();
  }

  public <B extends Bindable> B getBinding(final Class<? extends Annotation> bindingAnnotation) {
    return injector.getBinding(bindingAnnotation);
  }

  public Context getContext() {
    return injector.getContext();
  }

  public InjectionContext asInjector() {
    return this;
  }

  /** Enters this injector's scope; the returned token goes back to setValue to leave it. */
  @Override
  public Object getValue() {
    return injector.getValue();
  }

  @Override
  public void setValue(final Object value) {
    injector.setValue(value);
  }

  /** The instance bound to the key, built by the injector's factory with this context. */
  @SuppressWarnings("unchecked")
  public <T> T getInstance(final int key) {
    return (T) getFactory().getInstance(key, this);
  }

  /** Only the Context is bound by type. */
  public <T> T getInstance(final Class<T> type) {
    if (type != Context.class) {
      throw new ProvisioningException("No binding for " + type.getName());
    }
    return type.cast(getContext());
  }
}
