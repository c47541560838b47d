/*
 * Fans each Activity lifecycle callback out to every listener returned by getListeners(), one
 * listener at a time. A listener that throws anything, including an Error, is reported as a soft
 * error through the ErrorLogger and the loop moves on. So one failing listener neither stops the
 * ones after it nor propagates into the Activity's own lifecycle method.
 */
package com.facebook.oxygen.common.activity;

import android.app.Activity;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.activity.listener.ActivityListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Set;

/**
 * Dispatches Activity lifecycle notifications to zero or more ActivityListener objects.
 */
public class ActivityListenerDispatcher extends ListenerRegistry<ActivityListener> {
  /**
   * Receives every Throwable caught from a listener; all six callbacks log it under the same tag.
   */
  private final ErrorLogger errorReporter;

  /**
   * Factory for the injector: it takes the listener-set provider and the ErrorLogger from the
   * context, and it does not read the owner argument.
   */
  public static final ActivityListenerDispatcher createInstance(
      InjectionContext context, Object owner) {
    return new ActivityListenerDispatcher(
        ActivityListenerModule.getListenersProvider(context),
        ErrorReportingModule.getErrorLogger(context));
  }

  public ActivityListenerDispatcher(
      Provider<Set<ActivityListener>> listeners, ErrorLogger errorReporter) {
    super(listeners);
    this.errorReporter = errorReporter;
  }

  public void onCreate(Activity activity) {
    // getListeners() is called again on each dispatch; an empty result makes the whole call a
    // no-op.
    for (ActivityListener listener : getListeners()) {
      // The try wraps each listener separately, so a throw skips only that listener and the loop
      // goes on to the next.
      try {
        listener.onCreate(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }

  public void onStart(Activity activity) {
    for (ActivityListener listener : getListeners()) {
      try {
        listener.onStart(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }

  public void onResume(Activity activity) {
    for (ActivityListener listener : getListeners()) {
      try {
        listener.onResume(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }

  public void onPause(Activity activity) {
    for (ActivityListener listener : getListeners()) {
      try {
        listener.onPause(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }

  public void onStop(Activity activity) {
    for (ActivityListener listener : getListeners()) {
      try {
        listener.onStop(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }

  public void onDestroy(Activity activity) {
    for (ActivityListener listener : getListeners()) {
      try {
        listener.onDestroy(activity);
      } catch (Throwable t) {
        errorReporter.logSoftError("OxpActivityListenerDispatcher", t);
      }
    }
  }
}
