/*
 * Decides whether an event is filtered by asking each EventFilter in the set bound to
 * networkInfoKey, stopping at the first one that returns true.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.analytics2.logger.EventFilter;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;

import java.util.Set;

/**
 * Aggregation of filters: matches an event if any bound filter matches it.
 */
public final class CompositeFilter implements EventFilter {

  private InjectionContext injector;

  public static final CompositeFilter getInstance(InjectionContext injectionContext) {
    return (CompositeFilter) InjectorRegistry.getInstance(AnalyticsModule.Keys.compositeFilterKey, injectionContext, null);
  }

  public static final CompositeFilter createInstance(
      InjectionContext injectionContext, Object unused) {
    return new CompositeFilter(injectionContext);
  }

  public CompositeFilter(InjectionContext injectionContext) {
    injector = new InjectionContext(1, injectionContext);
  }

  @Override
  public boolean shouldFilter(String eventName) {
    // The set is fetched from ServiceLocator on each call rather than held in a field.
    for (EventFilter filter : (Set<EventFilter>) (Set) ServiceLocator.getInstance(
        0, AnalyticsModule.Keys.networkInfoKey, injector)) {
      if (filter.shouldFilter(eventName)) {
        return true;
      }
    }
    // Reached when no filter matched or the set is empty, so the event is kept.
    return false;
  }
}
