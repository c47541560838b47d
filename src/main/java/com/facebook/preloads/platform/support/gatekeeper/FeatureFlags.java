package com.facebook.preloads.platform.support.gatekeeper;

import com.facebook.common.util.TriState;

/**
 * Reads gatekeepers: the server value, a local override, and the registered default. Listeners
 * hear about names whose effective state changed.
 */
public interface FeatureFlags {
    void addListener(GatekeeperStore listener);

    void removeListener(GatekeeperStore listener);

    boolean isEnabled(String name);

    TriState getOverrideState(String name);

    TriState getServerState(String name);

    void setOverride(String name, TriState state);

    boolean hasOverride(String name);

    void clearOverride(String name);

    void syncFromServer();

    void clearOverrides();

    long getLastSyncTimestamp();

    boolean hasSynced();
}
