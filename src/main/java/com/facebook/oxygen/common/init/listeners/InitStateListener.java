package com.facebook.oxygen.common.init.listeners;

/**
 * Lifecycle callbacks for initialization start / end. {@link InitStageListener}
 * provides additional listening for more stages.
 */
public interface InitStateListener {

  /** Called when initialization starts. */
  void onInitStarted();

  /** Called when initialization completed. */
  void onInitCompleted();
}
