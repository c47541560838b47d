/*
 * Reads label experiments: an enable flag, a column count with fallback 0, and title and subtitle
 * format strings that are filled with a caller argument. The format methods read the format from
 * the provider, substitute defaultFormat if that read gives null, and pass the result to
 * StringFormatUtil together with formatArg.
 */
package com.facebook.oxygen.appmanager.ui.experiments;

import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.InjectorRegistry;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;
import com.google.common.base.MoreObjects;

public class LabelFlags {
    private final Provider<QuickExperimentProvider> qeStore;
    private InjectionContext scope;

    public static final LabelFlags create(InjectionContext injectionContext, Object obj) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new LabelFlags(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    LabelFlags(InjectionContext injectionContext) {
        this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    public boolean isLabelEnabled() {
        return this.qeStore.get().getBoolean(0, ExperimentParams.LABEL_ENABLED, false);
    }

    // The experiment supplies the format string; formatArg is filled into it.
    public String formatTitle(String formatArg, String defaultFormat) {
        // defaultFormat serves as both the provider fallback and the firstNonNull backup. If the
        // provider returns null and defaultFormat is also null, Guava's firstNonNull throws
        // NullPointerException.
        return StringFormatUtil.formatStrLocaleSafe(MoreObjects.firstNonNull(this.qeStore.get().getString(0, ExperimentParams.TITLE_FORMAT, defaultFormat), defaultFormat), formatArg);
    }

    public String formatSubtitle(String formatArg, String defaultFormat) {
        // Same steps as formatTitle, keyed by the subtitle format parameter instead.
        return StringFormatUtil.formatStrLocaleSafe(MoreObjects.firstNonNull(this.qeStore.get().getString(0, ExperimentParams.SUBTITLE_FORMAT, defaultFormat), defaultFormat), formatArg);
    }

    public int getColumnCount() {
        return this.qeStore.get().getInt(0, ExperimentParams.COLUMN_COUNT, 0);
    }
}
