/*
 * Implements every ActivityListener callback with an empty body, so a subclass can override only
 * the events it needs and leave the rest doing nothing.
 */
package com.facebook.oxygen.common.activity.listener;

import android.app.Activity;

/**
 * ActivityListener no-op default implementations.
 */
public class NoOpActivityListener implements ActivityListener {
  @Override
  public void onStop(Activity activity) { }

  @Override
  public void onCreate(Activity activity) { }

  @Override
  public void onStart(Activity activity) { }

  @Override
  public void onResume(Activity activity) { }

  @Override
  public void onPause(Activity activity) { }

  @Override
  public void onDestroy(Activity activity) { }
}
