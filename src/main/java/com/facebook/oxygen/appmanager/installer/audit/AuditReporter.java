/*
 * Audit-data reporter for the installer. It publishes under the authority "InstallerAuditReporter"
 * and validates through the installer audit client, which is fetched from its lazy provider each
 * time the base class asks for a validator.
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
import com.facebook.oxygen.appmanager.common.audit.AuditDataReporter;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AuditReporter extends AuditDataReporter {
  private final Provider<AuditClient> auditClientProvider;
  private InjectionContext injectionScope;

  /**
   * Constructs inside the given scope with the application context, and the finally block exits
   * the scope even if construction throws.
   */
  public static final AuditReporter createInstance(
      InjectionContext big,
      Object arg_) {
    try {

      InjectorRegistry.enterScope(
          big);

      return new AuditReporter(
          big,
          ContextProviders.getApplicationContext(big));

    } finally {

      InjectorRegistry.exitScope();

    }

  }

  public AuditReporter(InjectionContext big, Context context) {
    super(context);

    auditClientProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.INSTALLER_AUDIT_CLIENT,

        injectionScope);

    injectionScope = new InjectionContext(

        0,

        big);

  }

  @Override
  protected AuditDataApiValidator getValidator() {
    return auditClientProvider.get();
  }

  @Override
  protected String getAuthority() {
    return "InstallerAuditReporter";
  }
}
