/*
 * Copies HTTP/2 experiment values into Http2Prefs whenever the config that carries them is
 * updated. onConfigsUpdated filters on a single config name. syncHttp2Settings then reads the
 * reset countdown and the enable flag from the quick experiment provider and writes each to
 * preferences, where ProtocolProvider later reads them.
 */
package com.facebook.preloads.platform.support.http.qe.listeners;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.config.ConfigUpdateListener;
import com.facebook.preloads.platform.support.http.qe.prefs.Http2Prefs;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

import java.util.Set;

/** Synchronizes http2 qe with preferences. */
public class Http2QeSyncer implements ConfigUpdateListener {
  private final Provider<Http2Prefs> http2Prefs =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.HTTP2_PREFS_ID, this.injectorScope);
  private final Provider<QuickExperimentProvider> qeManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this.injectorScope);

  public static final Http2QeSyncer create(
      InjectionContext injectorScope, Object ignored
  ) {
    try {
      InjectorRegistry.enterScope(injectorScope);
      return new Http2QeSyncer(injectorScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public Http2QeSyncer(
      InjectionContext injectorScope
  ) {

    this.injectorScope = new InjectionContext(0, injectorScope);
  }

  @Override
  public void onConfigsUpdated(Set<String> keys) {
    // Updates to other configs are ignored, so the preferences keep their last synced values.
    if (keys.contains("sessionless__appmanager_httpclient")) {
      syncHttp2Settings();
    }
  }

  private void syncHttp2Settings() {
    // Get int config
    int resetCountdown =
        qeManager.get()
            .getInt(
                0,
                0,
                ExperimentParams.HTTP2_RESET_COUNTDOWN,
                0);
    http2Prefs.get().setResetCountdown(resetCountdown);

    // Get boolean config
    boolean isHttp2Enabled =
        qeManager.get()
            .getBoolean(
                0,
                0,
                ExperimentParams.HTTP2_ENABLED,
                false);
    // Stored separately from the countdown. HTTP/2 is offered only while this flag is true and the
    // countdown is still active.
    http2Prefs.get().setHttp2Enabled(isHttp2Enabled);
  }
  private InjectionContext injectorScope;
}
