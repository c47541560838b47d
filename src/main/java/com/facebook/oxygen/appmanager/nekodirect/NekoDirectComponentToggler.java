/*
 * Keeps the NekoDirectProvider component's enabled state in line with NekoDirectGate. applyState
 * runs at low-priority startup through run, and again whenever a gatekeeper update names
 * "appmanager_neko_direct_v2". It reads the gate and writes the matching enabled or disabled
 * setting through PackageManager without killing the app. The context, package manager and gate
 * are fetched from their providers on each apply.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Initializer that performs toggling of the components according with the neko direct gate.
 */
public class NekoDirectComponentToggler implements LowPriorityInitializer,
    GatekeeperStore {
  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<NekoDirectGate> gate;
  private InjectionContext injectionContext;

  /**
   * The injector scope is entered only while the constructor runs, and finally exits it even if
   * construction throws.
   */
  public static final NekoDirectComponentToggler create(InjectionContext injector, Object value) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectComponentToggler(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectComponentToggler(InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
    packageManager =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    gate = InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_GATE,
        injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onGatekeepersChanged(Set<String> updates) {
    // Updates that don't name this flag are ignored, so unrelated gatekeeper changes never touch
    // the component.
    if (updates.contains("appmanager_neko_direct_v2")) {
      applyState();
    }
  }

  @Override
  public void run() {
    applyState();
  }

  private void applyState() {
    // The state is written every time without comparing it to the current setting, so repeated
    // calls with the same gate value just rewrite the same state.
    setProviderEnabled(gate.get().isEnabled());
  }

  private void setProviderEnabled(boolean enabled) {
    setComponentEnabled(NekoDirectProvider.class, enabled);
  }

  private void setComponentEnabled(Class<?> component, boolean enabled) {
    ComponentName componentName = new ComponentName(context.get(), component);
    PackageManager packageManager = this.packageManager.get();
    // The state is always an explicit ENABLED or DISABLED, never DEFAULT, so it overrides the
    // component's manifest default once written. DONT_KILL_APP keeps the running process alive
    // while the provider is switched.
    packageManager.setComponentEnabledSetting(
        componentName,
        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }
}
