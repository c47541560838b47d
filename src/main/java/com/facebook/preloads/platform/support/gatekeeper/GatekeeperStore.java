package com.facebook.preloads.platform.support.gatekeeper;

import java.util.Set;

/**
 * Listens for gatekeepers whose effective state changed.
 */
public interface GatekeeperStore {
    void onGatekeepersChanged(Set<String> changedGatekeepers);
}
