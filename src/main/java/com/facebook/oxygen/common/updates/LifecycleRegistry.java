package com.facebook.oxygen.common.updates;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.config.ConfigUpdateListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The config-update listeners: those bound to CONFIG_UPDATE_LISTENERS, and those that come and go
 * with a screen's lifecycle (added on start, removed on stop). Each experiment sync hands them the
 * experiments whose assignment changed.
 */
public class LifecycleRegistry implements ConfigUpdateListener {
  private final Set<ConfigUpdateListener> listeners = new CopyOnWriteArraySet<>();

  public static LifecycleRegistry create(InjectionContext injector, Object unused) {
    LifecycleRegistry registry = new LifecycleRegistry();
    for (Object listener : InjectorRegistry.getSet(BindingKeys.CONFIG_UPDATE_LISTENERS, injector)) {
      registry.addListener((ConfigUpdateListener) listener);
    }
    return registry;
  }

  public void addListener(ConfigUpdateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ConfigUpdateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void onConfigsUpdated(Set<String> updatedConfigs) {
    for (ConfigUpdateListener listener : listeners) {
      listener.onConfigsUpdated(updatedConfigs);
    }
  }
}
