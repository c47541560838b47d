package com.facebook.oxygen.common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.bindings.BindingIds;
import com.facebook.common.lifecycle.LifecycleTracker;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.lifecycle.ShutdownNotifier;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;

/**
 * Light wrapper around Service which integrates with process auditor.
 *
 * <p>Clients must implement: - handleStartCommand(Intent, int, int). - createBinding(Intent).
 */
public abstract class OxpService extends Service {

  private final LifecycleTracker lifecycleTracker = new LifecycleTracker();

  private Provider<ProcessAuditor> processAuditor;
  private Provider<ErrorLogger> errorReporter;
  private final ShutdownNotifier resourceHolder = new ShutdownNotifier();

  /**
   * Auditing failures are logged and otherwise ignored, so callbacks always reach the subclass.
   */
  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void auditEvent(String method) {
    final Class<? extends OxpService> clazz = this.getClass();
    try {
      processAuditor.get().recordCounter(clazz, method, ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter
            .get()
            .logError("OxpService_PROCESS_AUDITOR_CRASHED", clazz.getSimpleName(), e);
      } catch (Exception ignored) {
        // Explicit do nothing.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // These providers are only set here; every later auditEvent depends on them.
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, this);
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this);
    auditEvent("onCreate");
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    auditEvent("onStartCommand");
    // The returned start mode is passed through to the system unchanged.
    return handleStartCommand(intent, flags, startId);
  }

  @Override
  public final IBinder onBind(Intent intent) {
    auditEvent("onBind");
    return createBinding(intent);
  }

  @Override
  public final boolean onUnbind(Intent intent) {
    auditEvent("onUnbind");
    // Returning true makes the system call onRebind when new clients bind later. The default of
    // false means handleRebind is never reached unless this is overridden.
    return shouldAllowRebind(intent);
  }

  @Override
  public final void onRebind(Intent intent) {
    auditEvent("onRebind");
    this.handleRebind(intent);
  }

  @Override
  public void onDestroy() {
    // Here super.onDestroy runs first; the audit and the shutdown trigger come after it.
    super.onDestroy();
    auditEvent("onDestroy");
    // Listeners on resourceHolder are notified only after the audit has been recorded.
    resourceHolder.triggerShutdown();
  }

  /**
   * Handles the service start command. Intent processing should be implemented here.
   *
   * @param intent Describes the requested operation.
   * @param flags Additional flags.
   * @param startId startId in a record of start requests.
   */
  public abstract int handleStartCommand(Intent intent, int flags, int startId);

  /**
   * Client to this service needs to know how to communicate with the server - usually via an
   * interface. This method creates that interface.
   *
   * @param intent Describes the requested operation.
   */
  public abstract IBinder createBinding(Intent intent);

  /**
   * A flag to indicate if the service wants to be rebound when new clients connect after all
   * clients have unbound.
   *
   * @param intent Describes the requested operation.
   */
  public boolean shouldAllowRebind(Intent intent) {
    return false;
  }

  /**
   * Called when a client rebinds. This should be implemented only if the client supports
   * rebinding.
   *
   * @param intent Describes the requested operation.
   */
  public void handleRebind(Intent intent) {}
}
