/*
 * Receives the outcome of the init future started in AbstractApplicationLike.start. On success it
 * only writes a debug line. On failure it logs the cause and rethrows it wrapped in a
 * RuntimeException on whichever thread runs the callback.
 */
package com.facebook.oxygen.common.application;

import com.facebook.debug.log.DebugLogger;
import com.google.common.util.concurrent.FutureCallback;

class InitCompletionCallback implements FutureCallback<Object> {
  final AbstractApplicationLike applicationLike;

  InitCompletionCallback(AbstractApplicationLike applicationLike) {
    this.applicationLike = applicationLike;
  }

  @Override
  public void onSuccess(Object value) {
    DebugLogger.debug("OxpAbstractApplicationLike", "Init completed.");
  }

  @Override
  public void onFailure(Throwable t) {
    DebugLogger.debug("OxpAbstractApplicationLike", "Init failed.", t);
    // A failed initialization is fatal.
    throw new RuntimeException(t);
  }
}
