/*
 * Assisted provider that builds a SingleUpdateProgressTracker for one UpdateInfo and passes itself
 * as the tracker's injection context.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

public class SingleUpdateProgressTrackerFactory
    extends AbstractAssistedProvider<SingleUpdateProgressTracker> {
  public SingleUpdateProgressTrackerFactory(InjectionContext injector) {
    super(injector);
  }

  /**
   * Enters this provider's scope for the constructor and exits it in finally, even if construction
   * throws.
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
