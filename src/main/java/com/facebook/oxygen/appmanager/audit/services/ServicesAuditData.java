/*
 * Supplies the Services-specific parts of a diagnostics source: the reporter that sends audit
 * data, the validator that opens the Services audit provider, and a fixed source name. The base
 * class calls the three overridden getters. Each getter resolves its object through an injector
 * provider on every call, so nothing is built until the base class asks for it.
 */
package com.facebook.oxygen.appmanager.audit.services;

import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.audit.AuditDataApiValidator;
import com.facebook.oxygen.appmanager.common.audit.AuditDataDiagnosticsSource;
import com.facebook.oxygen.appmanager.common.audit.AuditDataReporter;

/**
 * Reporter used to collect information about interactions with Services
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ServicesAuditData extends AuditDataDiagnosticsSource {
    private final Provider<AuditProvider> auditProvider;
    private final Provider<ServicesAuditReporter> reporter;
    private InjectionContext __injectionContext;

    /**
     * Builds the instance inside the injector's scope with the application context; the finally
     * block leaves the scope even when the constructor throws.
     */
    public static final ServicesAuditData create(InjectionContext injectorLike, Object ignored) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new ServicesAuditData(injectorLike, ContextProviders.getApplicationContext(injectorLike));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ServicesAuditData(InjectionContext injectorLike, Context context) {
        super(context);

        this.auditProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.jj, __injectionContext);
        this.reporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.iV, __injectionContext);
        this.__injectionContext = new InjectionContext(0, injectorLike);
    }

    @Override
    protected AuditDataReporter getReporter() {
        return reporter.get();
    }

    @Override
    protected AuditDataApiValidator getValidator() {
        // The validator is an AuditProvider, whose openProvider returns null when the installed
        // Services package does not declare the audit provider in its metadata.
        return auditProvider.get();
    }

    @Override
    protected String getSourceName() {
        return "services-audit-data";
    }
}
