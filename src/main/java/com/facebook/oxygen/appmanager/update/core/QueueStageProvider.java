/*
 * Maps an update queue to the stage that processes it. Only the DELETE queue has a stage, a
 * DeleteQueueStage taken from the injector.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.core.stage.QueuedStage;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class QueueStageProvider {
  private InjectionContext injector;

  public static final QueueStageProvider create(InjectionContext parentInjector, Object ignore) {
    return new QueueStageProvider(parentInjector);
  }

  QueueStageProvider(InjectionContext injectionContext) {
    this.injector = new InjectionContext(1, injectionContext);
  }

  /**
   * Every other queue gives null. A null queue also gives null, because the test uses == and not
   * equals.
   */
  QueuedStage getStageForQueue(UpdateInfoContract.Queue queue) {
    if (queue == UpdateInfoContract.Queue.DELETE) {
      return (DeleteQueueStage) ServiceLocator.getInstance(0, BindingIds.BindingKeys.DELETE_QUEUE_STAGE, this.injector);
    }
    return null;
  }
}
