/*
 * Merges listeners from an injected provider with listeners added at runtime. The runtime
 * listeners are held as weak, identity-compared keys, so registering one does not keep it alive.
 */
package com.facebook.oxygen.common.listeners;

import com.facebook.inject.Provider;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class ListenerRegistry<LISTENER> {

  private final Provider<Set<LISTENER>> listenersProvider;
  private final Map<LISTENER, Boolean> listenerMap;

  public ListenerRegistry(Provider<Set<LISTENER>> listenersProvider) {
    this.listenersProvider = listenersProvider;
    this.listenerMap =
        new MapMaker().weakKeys().makeMap();
  }

  public void addListener(LISTENER listener) {
    listenerMap.put(listener, Boolean.TRUE);
  }

  public void removeListener(LISTENER listener) {
    listenerMap.remove(listener);
  }

  public Set<LISTENER> getListeners() {
    // Returns a view over both sets that asks the provider again on each call; a listener in both
    // sets appears once.
    return Sets.union(listenersProvider.get(), listenerMap.keySet());
  }
}
