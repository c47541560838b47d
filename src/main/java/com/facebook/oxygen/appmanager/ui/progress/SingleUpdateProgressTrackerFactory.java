package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.inject.InjectionContext2;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ScopedFactory;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

public class SingleUpdateProgressTrackerFactory
    extends ScopedFactory<SingleUpdateProgressTracker> {
  public SingleUpdateProgressTrackerFactory(InjectionContext2 injector) {
    super(injector);
  }

  /**
   * Enters this factory's injection scope only around construction. The finally block exits it
   * even if the constructor throws.
   */
  public SingleUpdateProgressTracker create(UpdateInfo updateInfo) {
    try {
      InjectorRegistry.enterScope(this);

      return new SingleUpdateProgressTracker(this,
          updateInfo);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
