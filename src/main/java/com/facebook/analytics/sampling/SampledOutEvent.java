/*
 * Stands in for an event that was not sampled. isSampled() answers false, and every put and log
 * does nothing in release builds but throws in debug builds, so code that writes without checking
 * isSampled() fails during development.
 */
package com.facebook.analytics.sampling;

import com.facebook.common.build.DebugFlags;
import com.facebook.infer.annotation.Nullsafe;

import java.util.Map;

/**
 * Event returned for events that are not sampled. In debug builds every operation other than
 * isSampled() throws.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SampledOutEvent extends SampledEvent {
  SampledOutEvent() {
    // The null builder is never reached, since each method here is overridden without calling
    // super.
    super(null);
  }

  @Override
  public void put(String key, Long value) {
    throwIfDebug();
  }

  @Override
  public void put(String key, Boolean value) {
    throwIfDebug();
  }

  @Override
  public void put(String key, String value) {
    throwIfDebug();
  }

  @Override
  public void put(String key, Map value) {
    throwIfDebug();
  }

  @Override
  public void log() {
    throwIfDebug();
  }

  private static void throwIfDebug() {
    if (DebugFlags.isDebugBuild()) {
      throw new RuntimeException(
          "You are trying to manipulate sampled out event. Check isSampled() before invoking any method.");
    }
  }

  @Override
  public boolean isSampled() {
    return false;
  }
}
