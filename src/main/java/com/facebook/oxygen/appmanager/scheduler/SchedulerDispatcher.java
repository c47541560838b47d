/*
 * Bridges preference changes to the scheduler. It watches every key in DogfooderSettings.allKeys
 * and forwards each changed key to SchedulerManager.onConfigChanged, which either reselects the
 * scheduler or calls stopUpdates.
 */
package com.facebook.oxygen.appmanager.scheduler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderSettings;
import com.facebook.preloads.platform.common.prefs.PreferenceKeyWatcher;

import java.util.Collection;

public class SchedulerDispatcher implements PreferenceKeyWatcher {

  private final Provider<SchedulerManager> schedulerManager;
  private InjectionContext injectionContext;

  public static final SchedulerDispatcher create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new SchedulerDispatcher(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SchedulerDispatcher(InjectionContext injector) {
    schedulerManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULER_MANAGER, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public Collection<String> getWatchedKeys() {
    return DogfooderSettings.allKeys;
  }

  @Override
  public void onKeyChanged(String key) {
    // The manager is resolved lazily on the first change. The key is passed unchanged: the
    // update-interval key reselects the scheduler, and every other watched key calls stopUpdates
    // on the current one.
    schedulerManager.get().onConfigChanged(key);
  }
}
