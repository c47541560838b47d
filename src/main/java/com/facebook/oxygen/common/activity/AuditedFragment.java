/*
 * A FragmentActivity base class. After the framework's own work, each lifecycle callback reports a
 * wakeup counter for the concrete subclass to ProcessAuditor and then forwards the event to
 * ActivityListenerDispatcher. Dependencies come from InjectorRegistry lazily, with the activity as
 * context, and are resolved only when a callback first calls get(). onCreate forwards to listeners
 * without auditing. onDestroy triggers the ShutdownNotifier before listeners receive the destroy.
 */
package com.facebook.oxygen.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.facebook.bindings.BindingIds;
import com.facebook.common.timing.Timer;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.lifecycle.ShutdownNotifier;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;
import com.facebook.oxygen.common.util.views.ViewFinder;
import com.google.common.base.Optional;

/**
 * A FragmentActivity implementation that tees its lifecycle methods to ProcessAuditor.
 */
public class AuditedFragment extends FragmentActivity {
  private final Timer timer = new Timer();
  /**
   * Triggered once in onDestroy, before listeners get onDestroy.
   */
  private final ShutdownNotifier disposables = new ShutdownNotifier();
  private final Provider<ActivityListenerDispatcher> listenerDispatcher =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_LISTENER_DISPATCHER, this);
  private final Provider<ProcessAuditor> processAuditor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);

  /**
   * Delegates to ViewFinder with this activity and returns its Optional, with the view type chosen
   * by the caller.
   */
  protected <T extends View> Optional<T> findViewOptional(int viewId) {
    return ViewFinder.findOptionalView(this, viewId);
  }

  @Override
  protected void attachBaseContext(Context baseContext) {
    super.attachBaseContext(baseContext);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listenerDispatcher.get().onCreate(this);
  }

  /**
   * Records a WAKEUP counter keyed by the runtime subclass and callback name, e.g.
   * recordCounter(MyActivity.class, "onPause", WAKEUP). If the auditor throws, the failure is
   * logged; if logging throws too, that second failure is swallowed.
   */
  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void recordLifecycleEvent(String method) {
    // Auditing failures are reported, never allowed to break the lifecycle.
    Class activityClass = getClass();
    try {
      processAuditor.get().recordCounter(
          activityClass,
          method,
          ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception ex) {
      try {
        errorReporter.get().logError(
            "OxpFragmentActivity_PROCESS_AUDITOR_CRASHED",
            activityClass.getName(),
            ex);
      } catch (Exception ex2) {
        // Nothing we can do at this point.
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Each callback keeps the same order: super first, then the audit, then the listeners.
    recordLifecycleEvent("onStart");
    listenerDispatcher.get().onStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    recordLifecycleEvent("onResume");
    listenerDispatcher.get().onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    recordLifecycleEvent("onPause");
    listenerDispatcher.get().onPause(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    recordLifecycleEvent("onStop");
    listenerDispatcher.get().onStop(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    recordLifecycleEvent("onDestroy");
    // Shutdown hooks run before listeners receive onDestroy.
    disposables.triggerShutdown();
    listenerDispatcher.get().onDestroy(this);
  }
}
