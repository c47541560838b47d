/*
 * Keeps the gatekeeper-change listeners in one copy-on-write set: createInstance seeds it from the
 * injector's bound listener set, add and remove adjust it, and notifyChanged passes each change
 * set to every listener present when the call starts.
 */
package com.facebook.preloads.platform.support.gatekeeper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of the gatekeeper store: those bound to GATEKEEPER_CHANGE_LISTENERS and those
 * added later. A listener may remove itself while being notified.
 */
public class GatekeeperListeners {
    /**
     * Iteration runs over a snapshot, so a remove during notifyChanged does not throw and a
     * listener added then waits for the next call; an equal listener added twice is kept once.
     */
    private final Set<GatekeeperStore> listeners = new CopyOnWriteArraySet<>();

    public static final GatekeeperListeners createInstance(InjectionContext context, Object obj) {
        GatekeeperListeners listeners = new GatekeeperListeners();
        for (Object listener : InjectorRegistry.getSet(BindingKeys.GATEKEEPER_CHANGE_LISTENERS, context)) {
            listeners.add((GatekeeperStore) listener);
        }
        return listeners;
    }

    public void add(GatekeeperStore listener) {
        listeners.add(listener);
    }

    public void remove(GatekeeperStore listener) {
        listeners.remove(listener);
    }

    public void notifyChanged(Set<String> changedGatekeepers) {
        for (GatekeeperStore listener : listeners) {
            listener.onGatekeepersChanged(changedGatekeepers);
        }
    }
}
