/*
 * Maps each known cross-app QE parameter identifier to a boxed value. The two stub identifiers
 * return fixed false and 0, and three more return Boolean or Long results read from the injected
 * ThemeFlags, with the caller's exposure flag passed through. Any other identifier logs a warning
 * and throws IllegalArgumentException. One shared instance is created through getInstance against
 * the application injector.
 */
package com.facebook.oxygen.appmanager.firstparty.xapp_qe;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.ui.experiments.ThemeFlags;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.xapp_qe.XAppQeParameterIdentifier;

/**
 * Parameter map that returns the runtime Qe params for cross-app calls.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class XAppQeParameterProvider {

  private static volatile XAppQeParameterProvider instance;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<ThemeFlags> featureConfig;
  private InjectionContext providerContext;

  /**
   * Creates the shared instance at most once under the class lock, building it against the
   * application injector with that injector's scope entered and exited around the constructor.
   * When obtain returns null, nothing is built here and the current field value is returned.
   */
  public static final XAppQeParameterProvider getInstance(InjectionContext injector, Object key) {
    if (instance == null) {
      synchronized (XAppQeParameterProvider.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(applicationInjector);
              instance = new XAppQeParameterProvider(applicationInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public XAppQeParameterProvider(InjectionContext injector) {
   this.errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, providerContext);
   this.featureConfig = InjectorRegistry.getProvider(BindingKeys.THEME_FLAGS, providerContext);
   this.providerContext = new InjectionContext(0, injector);
  }

  public Object getParameterValue(
      XAppQeParameterIdentifier identifier,
      boolean shouldLogExposure) {
    // A null identifier makes this switch throw NullPointerException rather than reach the default
    // branch.
    switch (identifier) {
      case X_APP_QE_PARAMETER_BOOLEAN_STUB:
        // Fixed stub values, false here and 0 below, both of which the content provider returns as
        // 0.
        return new Boolean(false);
      case X_APP_QE_PARAMETER_LONG_STUB:
        return new Long(0L);
      case MessengerProfileViewRedirectQe_ShouldRedirectToInstallFromViewProfileLink:
        // The exposure flag is forwarded unchanged, and the resulting Boolean becomes 1 or 0 in
        // the content provider's cursor.
        return new Boolean(featureConfig.get().isDarkModeEnabled(shouldLogExposure));
      case MessengerProfileViewRedirectQe_StillLaunchProfile:
        return new Boolean(featureConfig.get().isLightModeEnabled(shouldLogExposure));
      case MessengerProfileViewRedirectQe_RedirectToInstallFreqHours:
        // The flag value is wrapped in a Long, so the content provider returns it unchanged as a
        // number.
        return new Long(featureConfig.get().getThemeLevel(shouldLogExposure));
      default:
        errorReporter.get().logWarning(
            "XAppQeParameterMap_UNRECOGNIZED_PARAMETER",
            identifier.toString());
        throw new IllegalArgumentException("Unknown XAppQeParameterIdentifier");
    }
  }
}
