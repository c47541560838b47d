/*
 * Turns login, logout and checkpoint notifications into queued job intents and later dispatches
 * each one to SsoSessionManager. The notify methods only enqueue. handleWork, run by the JobWorker
 * base, chooses the manager call by action name. Login and logout carry a package name extra, and
 * the checkpoint carries none. Every failure during dispatch is reported rather than propagated.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.jobqueue.JobWorker;
import com.facebook.oxygen.common.jobqueue.WorkerInfo;

/**
 * Worker that handles employee/sso status change intents.
 */
public class SsoSessionWorker extends JobWorker {
  public static class SsoSessionWorkerProvider extends WorkerInfo {
    /**
     * arg is ignored; the worker itself is built lazily through the provider.
     */
    public static final SsoSessionWorkerProvider create(InjectionContext injector, Object arg) {
      return new SsoSessionWorkerProvider(SsoSessionWorker.getProvider(injector));
    }

    public SsoSessionWorkerProvider(Provider<SsoSessionWorker> workerProvider) {
      super(workerProvider);
    }

    @Override
    public String getWorkerId() {
      // Must match the worker's own getWorkerId value.
      return "appmanager.sso.SsoSessionWorker";
    }
  }

  private static final String ACTION_LOGGED_IN = "logged_in";
  private static final String ACTION_LOGGED_OUT = "logged_out";
  private static final String ACTION_DOGFOODING_LOGIN_CHECKPOINT = "login_checkpoint";
  private static final String EXTRA_PACKAGE_NAME = "package_name";

  private final Provider<ErrorLogger> errorReporter;
  private final Provider<SsoSessionManager> sessionManager;
  private InjectionContext injectionContext;

  public static final Provider getProvider(InjectionContext injector) {
    return InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_WORKER, injector, null);
  }

  public static final SsoSessionWorker create(InjectionContext injector, Object arg) {
    try {
      InjectorRegistry.enterScope(injector);
      // The scope is exited in finally, even if construction fails.
      return new SsoSessionWorker(injector, ContextProviders.getContextFromScope(injector));
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public SsoSessionWorker(InjectionContext injector, Context context) {
    super(context);
    this.injectionContext = new InjectionContext(0, injector);
    this.sessionManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SSO_SESSION_MANAGER, injectionContext);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  /** Notifies that the given application has logged in as a dogfooder. */
  public void notifyLoggedIn(String packageName) {
    Intent intent = new Intent(ACTION_LOGGED_IN);
    intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
    // Only queues the intent; the manager call happens later in handleWork.
    enqueue(intent);
  }

  /** Notifies that the given application has logged out as a dogfooder. */
  public void notifyLoggedOut(String packageName) {
    Intent intent = new Intent(ACTION_LOGGED_OUT);
    intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
    enqueue(intent);
  }

  /** Requests a check of the current SSO status. */
  public void notifyLoginCheckpoint() {
    Intent intent = new Intent(ACTION_DOGFOODING_LOGIN_CHECKPOINT);
    enqueue(intent);
  }

  @Override
  protected void handleWork(Intent payload) {
    try {
      if (ACTION_LOGGED_IN.equals(payload.getAction())) {
        sessionManager.get().onLoginEvent(getPackageNameExtra(payload));
      } else if (ACTION_LOGGED_OUT.equals(payload.getAction())) {
        sessionManager.get().onLogoutEvent(getPackageNameExtra(payload));
      } else if (ACTION_DOGFOODING_LOGIN_CHECKPOINT.equals(payload.getAction())) {
        sessionManager.get().checkSsoStatus();
      } else {
        errorReporter.get().logSoft("SsoSessionWorker_UNKNOWN_ACTION",
            "Unknown action: " + payload);
      }
    } catch (Throwable ex) {
      errorReporter.get().logError("SsoSessionWorker_FAILED_ACTION",
          "Failed to handle " + payload, ex);
    }
  }

  private String getPackageNameExtra(Intent intent) {
    String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
    // An empty or absent extra is rejected before it reaches the manager.
    if (TextUtils.isEmpty(packageName)) {
      throw new IllegalArgumentException("Missing package name for: " + intent);
    }
    return packageName;
  }

  @Override
  protected String getWorkerId() {
    return "appmanager.sso.SsoSessionWorker";
  }
}
