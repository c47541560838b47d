/*
 * Reads the WebInstallGateB experiment flags, one boolean per getter, from the quick experiment
 * provider. Instances come from create, which enters the given injection scope around the
 * constructor and exits it in a finally block. Entry points 1 to 3 delegate to the third, fourth
 * and fifth flags, and the first two flags are exposed only through their own getters.
 */
package com.facebook.oxygen.appmanager.webinstall.gates;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class WebInstallGateB {

  /**
   * Resolved once in the constructor; each getter calls get() on it, so nothing is cached in this
   * class.
   */
  private final Provider<QuickExperimentProvider> qeConfig;
  /**
   * Holds a child InjectionContext of the constructor's argument, with 0 as the first argument;
   * nothing here reads it again.
   */
  private InjectionContext scope;

  WebInstallGateB(
      final InjectionContext requestScope) {

    qeConfig = InjectorRegistry.getProvider(BindingKeys.QUICK_EXPERIMENT_PROVIDER, scope);
    scope =
        new InjectionContext(
            0,
            requestScope);
  }

  /**
   * Pairs enterScope with exitScope in finally, so the scope is left even when construction
   * throws; the second argument is ignored.
   */
  public static final WebInstallGateB create(final InjectionContext scope, final Object dummy) {
    try {
      InjectorRegistry.enterScope(scope);
      return new WebInstallGateB(scope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Flags one and two pass 0 as the second getBoolean argument, and flags three to five pass 1.
   */
  public boolean isEnabledFirst() {
    return qeConfig.get().getBoolean(
          0,
          0,
          ExperimentParams.WEB_INSTALL_GATE_B_FIRST,
          false);
  }

  public boolean isEnabledSecond() {
    return qeConfig.get().getBoolean(
          0,
          0,
          ExperimentParams.WEB_INSTALL_GATE_B_SECOND,
          false);
  }

  public boolean isEnabledThird() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_B_THIRD,
          false);
  }

  public boolean isEnabledFourth() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_B_FOURTH,
          false);
  }

  public boolean isEnabledFifth() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_B_FIFTH,
          false);
  }

  // The entry points of the logged-out web install screen read the flags after the first two.
  public boolean isEntryPoint1Enabled() {
    // Each entry-point getter re-reads its flag through the provider, so two calls can differ if
    // the provider's value changes between them.
    return isEnabledThird();
  }

  public boolean isEntryPoint2Enabled() {
    return isEnabledFourth();
  }

  public boolean isEntryPoint3Enabled() {
    return isEnabledFifth();
  }
}
