package com.facebook.inject;

import android.content.Context;

import com.facebook.common.cache.ComputingCache;
import com.google.common.collect.ba;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@InjectionScope
public class InjectorScopes implements Bindable {
  private final Context appContext;
  /**
   * Holds one ActivityScopedProvider per context, created on demand by ScopeCreator with this
   * object's locator.
   */
  private final ComputingCache<Context, ActivityScopedProvider> scopes =
      new ComputingCache<Context, ActivityScopedProvider>(new ScopeCreator(this));

  final ServiceLocator injector;

  public InjectorScopes(final ServiceLocator injector) {
    this.injector = injector;
    // Read once at construction, from the locator's scoped object.
    this.appContext = injector.getScopedObject().getContext();
  }

  /**
   * Static, so all instances share this map.
   */
  private static final ConcurrentMap<Context, ConcurrentHashMap<Integer, Object>> scopeCache =
      new ba()
          .d()
          .b(16)
          .g();
}
