package com.facebook.oxygen.common.updates;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.config.ConfigUpdateListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Config-update listeners that come and go with a screen's lifecycle (added on start, removed on stop). */
public class LifecycleRegistry {
  private final Set<ConfigUpdateListener> listeners = new CopyOnWriteArraySet<>();

  public static LifecycleRegistry create(InjectionContext injector, Object unused) {
    return new LifecycleRegistry();
  }

  public void addListener(ConfigUpdateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ConfigUpdateListener listener) {
    listeners.remove(listener);
  }
}
