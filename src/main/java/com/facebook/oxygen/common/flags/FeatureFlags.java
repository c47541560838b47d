package com.facebook.oxygen.common.flags;

import com.facebook.oxygen.common.flags.config.FeatureFlagsConfig;

/**
 * Exposes the flag value taken from {@link FeatureFlagsConfig}.
 */
public class FeatureFlags {
    /**
     * Read once when the class loads; isEnabled returns this same value for the life of the
     * process.
     */
    private static final boolean ENABLED = FeatureFlagsConfig.ENABLED;

    /**
     * Whether the flag is enabled.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }
}
