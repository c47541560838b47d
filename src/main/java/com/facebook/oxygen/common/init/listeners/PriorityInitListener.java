package com.facebook.oxygen.common.init.listeners;

import com.facebook.oxygen.common.init.LowPriorityInitializer;

/**
 * Callbacks for registering low-priority init tasks and notifying about phase transitions.
 */
public interface PriorityInitListener {
  void addLopriTask(LowPriorityInitializer lowPriorityInitializer);

  /**
   * InitFlowTracer pairs this with addLopriTask by the same instance to time the task.
   */
  void removeLopriTask(LowPriorityInitializer lowPriorityInitializer);

  void beginLopriPhase();

  void endLopriPhase();
}
