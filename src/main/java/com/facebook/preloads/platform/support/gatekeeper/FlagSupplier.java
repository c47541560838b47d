package com.facebook.preloads.platform.support.gatekeeper;

import com.google.common.collect.ImmutableList;

/**
 * Contributes gatekeepers to the registry; every supplier bound in the set is read.
 */
public interface FlagSupplier {
    /** The same list as {@link #getFlags()}. */
    Object get();

    ImmutableList<FlagConfig> getFlags();
}
