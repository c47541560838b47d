/*
 * Forwards java.util.logging records to DebugLogger under the tag Guava, with the raw, unformatted
 * message and any throwable. Nothing is buffered, so flush and close do nothing.
 */
package com.facebook.oxygen.common.executors.mainthread;

import com.facebook.debug.log.DebugLogger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Passes what guava logs (e.g. a listener that threw) on to DebugLogger. */
class GuavaLogHandler extends Handler {

  @Override
  public void publish(LogRecord record) {
    // Only SEVERE and higher levels map to error; WARNING, INFO and finer all go to warn.
    if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
      DebugLogger.error("Guava", record.getMessage(), record.getThrown());
    } else {
      DebugLogger.warn("Guava", record.getMessage(), record.getThrown());
    }
  }

  @Override
  public void flush() {}

  @Override
  public void close() {}
}
