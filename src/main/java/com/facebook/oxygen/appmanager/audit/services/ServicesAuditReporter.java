/*
 * Points the shared audit reporter at the Services: the base class takes its validator and
 * authority from the two overrides here. The validator is the same AuditProvider type that
 * ServicesAuditData uses, and it is fetched from the injector on each call.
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
import com.facebook.oxygen.appmanager.common.audit.AuditDataReporter;

@Nullsafe(Nullsafe.Mode.LOCAL)
/**
 * Sends audit data to the audit provider in the Services.
 */
public class ServicesAuditReporter extends AuditDataReporter {

    private final Provider<AuditProvider> auditProvider;
    private InjectionContext __injectionContext;

    /**
     * Enters the injector scope for construction and always exits it in finally.
     */
    public static final ServicesAuditReporter create(InjectionContext injectorLike, Object ignored) {
        try {
            InjectorRegistry.enterScope(injectorLike);
            return new ServicesAuditReporter(injectorLike, ContextProviders.getApplicationContext(injectorLike));
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public ServicesAuditReporter(InjectionContext injectorLike, Context context) {
        super(context);
        this.auditProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.jj, __injectionContext);
        this.__injectionContext = new InjectionContext(0, injectorLike);
    }

    @Override
    protected AuditDataApiValidator getValidator() {
        // AuditProvider.openProvider returns null when the Services package is missing or lacks
        // the audit provider metadata flag.
        return auditProvider.get();
    }

    @Override
    protected String getAuthority() {
        return "ServicesAuditReporter";
    }
}
