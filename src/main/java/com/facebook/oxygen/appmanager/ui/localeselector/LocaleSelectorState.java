/*
 * Holds the locale selector's language names, the matching language codes and the selected index.
 * It also keeps a lazy provider for the locale event logger. create enters the given scope only
 * around construction.
 */
package com.facebook.oxygen.appmanager.ui.localeselector;

import com.facebook.bindings.BindingIds;
import com.facebook.common.logging.events.locale.LocaleEventLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import java.util.ArrayList;
import java.util.List;

public class LocaleSelectorState {

    private InjectionContext scope;
    private final Provider<LocaleEventLogger> loggerProvider;

    private List<String> languageNames;
    private List<String> languageCodes;
    /**
     * -1 marks that no language is selected yet.
     */
    private int selectedIndex = -1;

    public static final LocaleSelectorState create(final InjectionContext scope, final Object ignored) {
        try {
            InjectorRegistry.enterScope(scope);
            return new LocaleSelectorState(scope);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public LocaleSelectorState(final InjectionContext scope) {
        this.loggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOCALE_EVENT_LOGGER_ID, this.scope);
        this.scope = new InjectionContext(0, scope);

        // Both lists start empty rather than null, so they can be read before anything is added.
        this.languageNames = new ArrayList<>();
        this.languageCodes = new ArrayList<>();
    }

}
