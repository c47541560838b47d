/*
 * Prints every attribution category held by the data attribution manager, one line each, under the
 * diagnostics label "data-attribution-categories". The manager is resolved through a provider on
 * each dump, so the listing reflects its categories at dump time.
 */
package com.facebook.preloads.platform.support.http.attribution.dump;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.preloads.platform.support.http.attribution.AttributionCategory;

public class AttributionCategoriesDumper implements Dumpable {
    private final Provider<DataAttributionManager> categories;

    private InjectionContext injector;

    /**
     * Construction runs inside the given injection scope, exited in the finally block even if it
     * throws.
     */
    public static final AttributionCategoriesDumper create(InjectionContext context, Object obj) {
        try {
            InjectorRegistry.enterScope(context);
            return new AttributionCategoriesDumper(context);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public AttributionCategoriesDumper(InjectionContext context) {
        this.categories = InjectorRegistry.getProvider(BindingIds.BindingKeys.DATA_ATTRIBUTION_MANAGER, this.injector);
        this.injector = new InjectionContext(0, context);
    }

    @Override
    public String getLabel() {
        return "data-attribution-categories";
    }

    @Override
    public void dump(IndentingPrintStream out) {
        for (AttributionCategory category : this.categories.get().getCategories()) {
            // Each row right-aligns the id in 11 columns, left-aligns the name in 30, then gives
            // the implementing class's simple name; id 7 named "foo" prints ten spaces, 7, a
            // space, then foo padded to 30.
            out.printf("%11d %-30s %s\n", Integer.valueOf(category.getId()), category.getName(), category.getClass().getSimpleName());
        }
    }
}
