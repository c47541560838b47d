/*
 * Reads the WebInstallGateC experiment flags from the quick experiment provider, one boolean per
 * getter, for seven flags in all. Instances come from create, which enters the given injection
 * scope around the constructor and exits it in a finally block. Entry points 1 to 5 delegate in
 * order to flags three to seven, and the first two flags have no entry-point alias. This gate has
 * two more flags and two more entry points than the other gates in this package, and otherwise
 * follows the same layout.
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
public class WebInstallGateC {

  /**
   * Resolved once in the constructor; every getter calls get() again, and no flag result is stored
   * in this class.
   */
  private final Provider<QuickExperimentProvider> qeConfig;
  /**
   * Set to a child InjectionContext of the constructor's argument, with 0 as the first argument,
   * and not read by any method here.
   */
  private InjectionContext scope;

  WebInstallGateC(
      final InjectionContext requestScope) {

    qeConfig = InjectorRegistry.getProvider(BindingKeys.QUICK_EXPERIMENT_PROVIDER, scope);
    scope =
        new InjectionContext(
            0,
            requestScope);
  }

  /**
   * The scope entered here is exited in finally even if the constructor throws; the second
   * argument is unused.
   */
  public static final WebInstallGateC create(final InjectionContext scope, final Object dummy) {
    try {
      InjectorRegistry.enterScope(scope);
      return new WebInstallGateC(scope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * Only the first two flags pass 0 as getBoolean's second argument; flags three to seven pass 1.
   */
  public boolean isEnabledFirst() {
    return qeConfig.get().getBoolean(
          0,
          0,
          ExperimentParams.WEB_INSTALL_GATE_C_FIRST,
          false);
  }

  public boolean isEnabledSecond() {
    return qeConfig.get().getBoolean(
          0,
          0,
          ExperimentParams.WEB_INSTALL_GATE_C_SECOND,
          false);
  }

  public boolean isEnabledThird() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_C_THIRD,
          false);
  }

  public boolean isEnabledFourth() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_C_FOURTH,
          false);
  }

  public boolean isEnabledFifth() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_C_FIFTH,
          false);
  }

  public boolean isEnabledSixth() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_C_SIXTH,
          false);
  }

  public boolean isEnabledSeventh() {
    return qeConfig.get().getBoolean(
          0,
          1,
          ExperimentParams.WEB_INSTALL_GATE_C_SEVENTH,
          false);
  }

  // The entry points of the logged-out web install screen read the flags after the first two.
  public boolean isEntryPoint1Enabled() {
    // Entry point N reads flag N+2, for example entry point 4 reads the sixth flag, so adding a
    // flag in the middle shifts this mapping.
    return isEnabledThird();
  }

  public boolean isEntryPoint2Enabled() {
    return isEnabledFourth();
  }

  public boolean isEntryPoint3Enabled() {
    return isEnabledFifth();
  }

  public boolean isEntryPoint4Enabled() {
    return isEnabledSixth();
  }

  public boolean isEntryPoint5Enabled() {
    return isEnabledSeventh();
  }
}
