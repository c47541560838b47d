/*
 * Supplies a fixed attribution category that reports the name "analytics" and a constant numeric
 * id through the AttributionCategory interface.
 */
package com.facebook.oxygen.common.analytics.attribution;

import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.http.attribution.AttributionCategory;

public final class AnalyticsModule implements AttributionCategory {
    /**
     * Builds a new instance on every call and uses neither argument.
     */
    public static final AnalyticsModule create(final InjectionContext inj, Object caller) {
        return new AnalyticsModule();
    }

    @Override
    public String getName() {
        return "analytics";
    }

    @Override
    public int getId() {
        return 43690;
    }
}
