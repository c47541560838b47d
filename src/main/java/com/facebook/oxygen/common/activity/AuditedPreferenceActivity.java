/*
 * A PreferenceActivity base class that audits each lifecycle callback and forwards it to
 * ActivityListenerDispatcher. It also exposes an androidx Lifecycle by driving a LifecycleRegistry
 * by hand. Each callback runs super, then the audit, then the listeners, and last the registry
 * event, so Lifecycle observers see a state change after the listeners do. Unlike the
 * FragmentActivity base, onCreate is audited too.
 */
package com.facebook.oxygen.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * A PreferenceActivity implementation that tees its lifecycle methods to ProcessAuditor.
 */
public class AuditedPreferenceActivity extends PreferenceActivity implements LifecycleOwner {
  private final Provider<ActivityListenerDispatcher> listenerDispatcher =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_LISTENER_DISPATCHER, this);
  private final Provider<ProcessAuditor> processAuditor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
  private final Provider<ErrorLogger> errorReporter =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this);

  /**
   * Created in attachBaseContext, which the framework calls before onCreate; getLifecycle returns
   * null until then.
   */
  private LifecycleRegistry lifecycleRegistry;

  /**
   * Same failure handling as the FragmentActivity base but under its own error category, so an
   * auditor failure never escapes into a lifecycle callback.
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
            "OxpPreferenceActivity_PROCESS_AUDITOR_CRASHED",
            activityClass.getName(),
            ex);
      } catch (Exception ex2) {
        // Nothing we can do at this point.
      }
    }
  }

  /**
   * Marked final so a subclass cannot skip creating the registry that every later callback and
   * getLifecycle depend on.
   */
  @Override
  protected final void attachBaseContext(Context baseContext) {
    super.attachBaseContext(baseContext);
    lifecycleRegistry = new LifecycleRegistry(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    recordLifecycleEvent("onCreate");
    listenerDispatcher.get().onCreate(this);
    // Moves the registry to CREATED only after listeners have run.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    recordLifecycleEvent("onStart");
    listenerDispatcher.get().onStart(this);
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    recordLifecycleEvent("onResume");
    listenerDispatcher.get().onResume(this);
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override
  protected void onPause() {
    super.onPause();
    recordLifecycleEvent("onPause");
    listenerDispatcher.get().onPause(this);
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    recordLifecycleEvent("onStop");
    listenerDispatcher.get().onStop(this);
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    recordLifecycleEvent("onDestroy");
    listenerDispatcher.get().onDestroy(this);
    // The last step of teardown takes the registry to DESTROYED.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycleRegistry;
  }
}
