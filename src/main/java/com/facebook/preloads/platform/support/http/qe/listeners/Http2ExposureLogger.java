/*
 * Runs as a low-priority initializer. While the stored HTTP/2 reset countdown is above zero, it
 * reads the reset-countdown experiment parameter through the quick experiment provider.
 */
package com.facebook.preloads.platform.support.http.qe.listeners;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.preloads.platform.support.http.qe.prefs.Http2Prefs;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

public class Http2ExposureLogger implements LowPriorityInitializer {
  private final Provider<QuickExperimentProvider> httpQe =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.injectorScope);
  private final Provider<Http2Prefs> http2Prefs =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.HTTP2_PREFS_ID, this.injectorScope);
  public static final Http2ExposureLogger create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new Http2ExposureLogger(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public Http2ExposureLogger(
      InjectionContext injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public void run() {
    logHttp2Exposure();
  }

  private void logHttp2Exposure() {
    // Http2Prefs clamps the stored countdown at zero, so zero is the only inactive value, and in
    // that case no experiment read is made.
    if (!http2Prefs.get().isCountdownActive()) {
      return;
    }

    httpQe.get().getInt(0, 1, ExperimentParams.HTTP2_RESET_COUNTDOWN, 0);
  }
  private InjectionContext injectorScope;
}
