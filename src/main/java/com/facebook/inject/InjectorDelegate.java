/*
 * Base injector that forwards scope, factory, injector-view, scoped-object and binding lookups to
 * the ServiceLocator given at construction. Subclasses then only add context and value handling.
 * The locator field is private, so AbstractInjector keeps its own reference for subclasses.
 */
package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

import java.lang.annotation.Annotation;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class InjectorDelegate extends BaseInjector {

  private final ServiceLocator injector;

  protected InjectorDelegate(final ServiceLocator injector) {
    this.injector = injector;
  }

  @Override
  public InjectionContext getScope() {
    return injector.getScope();
  }

  @Override
  public Factory getFactory() {
    return injector.getFactory();
  }

  @Override
  public InjectionContext asInjector() {
    return injector.asInjector();
  }

  @Override
  public ScopedObject getScopedObject() {
    return injector.getScopedObject();
  }

  @Override
  public <B extends Bindable> B getBinding(
      final Class<? extends Annotation> bindingAnnotation) {
    return injector.getBinding(bindingAnnotation);
  }

}
