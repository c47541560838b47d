/*
 * Diagnostics source for installer audit data, reported under the name "installer-audit-data". It
 * gives its base class a reporter and a validator, both resolved lazily from the injector bindings
 * for the installer audit reporter and the installer audit client, so neither is built until the
 * base class asks for it.
 */
package com.facebook.oxygen.appmanager.installer.audit;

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

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AuditDataStore extends AuditDataDiagnosticsSource {
  private final Provider<AuditClient> auditClientProvider;
  private final Provider<AuditReporter> auditReporterProvider;
  private InjectionContext injectionScope;

  /**
   * Constructs inside the given scope with the application context, and the finally block exits
   * the scope even if construction throws.
   */
  public static final AuditDataStore createInstance(
      InjectionContext big,
      Object arg_) {
    try {

      InjectorRegistry.enterScope(
          big);

      return new AuditDataStore(
          big,
          ContextProviders.getApplicationContext(big));

    } finally {

      InjectorRegistry.exitScope();

    }

  }

  public AuditDataStore(InjectionContext big, Context context) {
    super(context);
    // The child scope must exist before getLazy is called, since both providers are bound to it.
    injectionScope = new InjectionContext(

        0,

        big);

    auditClientProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.INSTALLER_AUDIT_CLIENT,

        injectionScope);

    auditReporterProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.INSTALLER_AUDIT_REPORTER,

        injectionScope);

  }

  @Override
  protected AuditDataReporter getReporter() {
    // Every call goes through the provider; whether it hands back the same instance each time
    // depends on the binding.
    return auditReporterProvider.get();
  }

  @Override
  protected String getSourceName() {
    return "installer-audit-data";
  }

  @Override
  protected AuditDataApiValidator getValidator() {
    return auditClientProvider.get();
  }
}
