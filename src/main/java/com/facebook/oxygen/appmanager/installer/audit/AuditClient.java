/*
 * Audit-data validator tied to the installer package that opens the audit provider only when the
 * installer client reports feature 8 as supported. The installer client is resolved lazily through
 * a provider, and the feature check runs on every openProvider call, before the base class opens
 * anything.
 */
package com.facebook.oxygen.appmanager.installer.audit;

import android.content.ContentProviderClient;
import android.content.Context;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.audit.AuditDataApiValidator;
import com.facebook.oxygen.appmanager.installer.remote.InstallerClient;
import com.facebook.oxygen.sdk.constants.SdkConstants;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AuditClient extends AuditDataApiValidator {
  private final Provider<InstallerClient> installerClientProvider;
  private InjectionContext injectionScope;

  /**
   * Builds the client inside the given injection scope with the application context, and the
   * finally block exits the scope even if construction fails.
   */
  public static final AuditClient createInstance(
      InjectionContext big,
      Object arg_) {
    try {

      InjectorRegistry.enterScope(
          big);

      return new AuditClient(
          big,
          ContextProviders.getApplicationContext(big));

    } finally {

      InjectorRegistry.exitScope();

    }

  }

  public AuditClient(InjectionContext big, Context context) {
    // Validation is tied to the installer package named by SdkConstants.INSTALLER_PACKAGE.
    super(
        context,

        SdkConstants.INSTALLER_PACKAGE);

    installerClientProvider = InjectorRegistry.getLazy(

        BindingIds.BindingKeys.INSTALLER_CLIENT,

        injectionScope);

    injectionScope = new InjectionContext(

        0,

        big);

  }

  @Override
  public ContentProviderClient openProvider() {
    // The installer only exposes audit data when it supports feature 8.
    if (!installerClientProvider
        .get()
        .isFeatureSupported(8)) {
      // A null return means no provider client was opened, so callers of openProvider must handle
      // null.
      return null;
    }

    return super.openProvider();
  }
}
