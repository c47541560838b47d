package com.facebook.oxygen.common.application;

import com.facebook.inject.InjectorHolder;

/**
 * Interface common to all ApplicationLike specializations.
 */
public interface ApplicationStarter extends InjectorHolder {
  /**
   * Builds the injector and starts init; BaseApplication calls this from onCreate().
   */
  public void start();
}
