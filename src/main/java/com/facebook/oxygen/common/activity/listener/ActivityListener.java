/*
 * Declares the six Activity lifecycle callbacks that ActivityListenerDispatcher forwards; each
 * receives the Activity whose callback fired.
 */
package com.facebook.oxygen.common.activity.listener;

import android.app.Activity;

public interface ActivityListener {
  void onStop(Activity activity);
  void onCreate(Activity activity);
  void onStart(Activity activity);
  void onResume(Activity activity);
  void onPause(Activity activity);
  void onDestroy(Activity activity);
}
