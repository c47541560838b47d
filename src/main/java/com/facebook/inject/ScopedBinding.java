package com.facebook.inject;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

/**
 * The application (singleton) scope: entering it makes the thread's scope the application's, and
 * exiting puts back the scope it replaced.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ScopedBinding implements Bindable {
  private final ServiceLocator locator;

  ScopedBinding(final ServiceLocator locator) {
    this.locator = locator;
  }

  /** Returns the replaced scope, to be handed to exitScope. */
  public ScopedObject enterScope() {
    ScopedObject current = locator.getScopedObject();
    ScopedObject previous = new ScopedObject(locator);
    previous.context = current.context;
    previous.injector = current.injector;
    current.clearContext();
    current.clearInjector();
    return previous;
  }

  public void exitScope(final ScopedObject previous) {
    ScopedObject current = locator.getScopedObject();
    current.context = previous.context;
    current.injector = previous.injector;
  }

  public Context getContext() {
    return locator.applicationContext;
  }
}
