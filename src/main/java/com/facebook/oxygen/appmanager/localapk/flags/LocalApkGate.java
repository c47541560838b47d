/*
 * Answers whether the local APK feature is on by reading one boolean experiment parameter through
 * an injected QuickExperimentProvider. create builds an instance while the given injection context
 * is entered as the current scope, and it always exits that scope, even if construction throws.
 */
package com.facebook.oxygen.appmanager.localapk.flags;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;

public class LocalApkGate {
  /**
   * Storage for injector scope.
   */
  private InjectionContext injectorScope;
  private final Provider<QuickExperimentProvider> qeParams ;

  public static final LocalApkGate create(InjectionContext context, Object collection) {
    try {
      InjectorRegistry.enterScope(context);
      return new LocalApkGate(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public LocalApkGate(InjectionContext context) {
    super();
    this.qeParams = InjectorRegistry.getProvider(BindingKeys.QUICK_EXPERIMENT_PROVIDER, injectorScope);

    injectorScope = new InjectionContext(0, context);
  }

  public boolean isEnabled() {
    // Goes through the provider on every call instead of caching the answer, so a changed
    // parameter is seen on the next call.
    return qeParams.get().getBoolean(0, ModularFlags.LOCAL_APK_PARAM, true);
  }
}
