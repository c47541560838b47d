/*
 * Supplies, for a given injection context, the provider of the FragmentListener set that
 * FragmentListenerDispatcher fans events out to. It also republishes the listener-set and
 * dispatcher binding keys under its own names.
 */
package com.facebook.oxygen.common.fragment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.Provider;

/**
 * Provides the set of {@link
 * com.facebook.oxygen.common.fragment.listener.FragmentListener}s used by {@link
 * FragmentListenerDispatcher}.
 */
public abstract class FragmentListenerModule extends InjectionModule {

  public static final Provider provideListeners(final InjectionContext injectionContext) {
    return InjectorRegistry.getProvider(
        ListenerKeys.listenerSetKey,
        injectionContext,
        null);
  }

  /** Binding ids used by this module. */
  public static final class ListenerKeys {
    /**
     * These keys hold the same values as the BindingIds constants, so dispatcherKey matches the
     * key both fragment classes use for their dispatcher lookup.
     */
    public static final int listenerSetKey = BindingIds.BindingKeys.listenerSetKey;
    public static final int dispatcherKey = BindingIds.BindingKeys.dispatcherKey;
  }
}
