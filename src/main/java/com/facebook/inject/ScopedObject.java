package com.facebook.inject;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

/**
 * The scope a thread is in: the Context and injector that lookups on the root injector use. Cleared
 * fields fall back to the application's.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ScopedObject {
  private final ServiceLocator locator;
  Context context;
  InjectionContext injector;

  ScopedObject(final ServiceLocator locator) {
    this.locator = locator;
  }

  public Context getContext() {
    return context != null ? context : locator.applicationContext;
  }

  public InjectionContext getInjector() {
    return injector != null ? injector : locator;
  }

  public void setContext(final Context context) {
    this.context = context;
  }

  public void setInjector(final InjectionContext injector) {
    this.injector = injector;
  }

  public void clearContext() {
    context = null;
  }

  public void clearInjector() {
    injector = null;
  }
}
