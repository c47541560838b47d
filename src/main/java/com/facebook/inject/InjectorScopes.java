/*
 * Keeps one ActivityScopedProvider per Context, built on first request by a ComputingCache whose
 * ScopeCreator uses this object's locator. The constructor reads the application context once from
 * the locator's scoped object, so the locator must supply one by then.
 */
package com.facebook.inject;

import android.content.Context;

import com.facebook.common.cache.ComputingCache;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@InjectionScope
public class InjectorScopes implements Bindable {
  private final Context appContext;
  private final ComputingCache<Context, ActivityScopedProvider> scopes =
      new ComputingCache<Context, ActivityScopedProvider>(new ScopeCreator(this));

  /**
   * Package-private so ScopeCreator can pass this locator to each provider it builds.
   */
  final ServiceLocator injector;

  public InjectorScopes(final ServiceLocator injector) {
    this.injector = injector;
    this.appContext = injector.getScopedObject().getContext();
  }

  /** The scope of a Context, made on first use. */
  public ActivityScopedProvider getScope(final Context context) {
    return scopes.get(context);
  }

  private static final ConcurrentMap<Context, ConcurrentHashMap<Integer, Object>> scopeCache =
      new MapMaker()
          .weakKeys()
          .concurrencyLevel(16)
          .makeMap();
}
