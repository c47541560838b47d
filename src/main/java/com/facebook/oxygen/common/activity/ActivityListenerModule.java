/*
 * Holds the integer binding keys for the Activity listener set, its dispatcher and a navigator. It
 * also has a helper that fetches the listener-set provider from a given injection context.
 */
package com.facebook.oxygen.common.activity;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.Provider;

/**
 * Module for dispatching some common Activity lifecycle methods to a set of ActivityListener
 * objects.
 */
public abstract class ActivityListenerModule extends InjectionModule {
  public static final class Keys {
    public static final int auxiliaryKey = BindingIds.BindingKeys.ACTIVITY_NAVIGATOR;
    public static final int listenersKey = BindingIds.BindingKeys.ACTIVITY_LISTENERS;
    public static final int dispatcherKey = BindingIds.BindingKeys.ACTIVITY_LISTENER_DISPATCHER;
  }

  /**
   * Returns a raw Provider for listenersKey, with null as the third argument;
   * ActivityListenerDispatcher.createInstance passes it straight to the dispatcher as a
   * Provider<Set<ActivityListener>>.
   */
  public static final Provider getListenersProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(Keys.listenersKey, injector, null);
  }
}
