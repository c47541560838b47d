package com.facebook.oxygen.common.init.listeners;

import com.facebook.oxygen.common.init.Initializer;

/**
 * Callbacks for registering init tasks and notifying about phase transitions.
 */
public interface InitStageListener {
  void beginHipriPhase();

  void addHipriTask(Initializer initializer);

  /**
   * InitFlowTracer matches this call to addHipriTask by the same instance.
   */
  void removeHipriTask(Initializer initializer);

  void endHipriPhase();
}
