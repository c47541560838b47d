/*
 * Base for manifest-declared broadcast receivers. Its onReceive resolves the error logger and
 * process auditor from the injector, records a wakeup counter, lets the subclass prepare, and then
 * passes the intent to handleIntent only when its action is in the set the subclass declares.
 * Unknown actions are logged as warnings, and anything thrown by handleIntent is logged as an
 * error instead of propagating.
 */
package com.facebook.oxygen.common.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.util.processauditing.ProcessAuditor;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * An abstract BroadcastReceiver that has predefined intents in which it listens for. Supports
 * dependency injection.
 *
 * <p>The onReceive method is final, instead there's a new method, handleIntent that this class
 * expects subclasses to implement.
 */
public abstract class StaticBroadcastReceiver extends BroadcastReceiver
    implements InjectableComponent {
  /**
   * Both providers are reassigned on every onReceive call, so members that use them only work
   * after onReceive has started.
   */
  private Provider<ErrorLogger> errorReporter;
  private Provider<ProcessAuditor> processAuditor;

  /**
   * Collects action strings into a set, so duplicates collapse; build returns an immutable copy,
   * so later addAction calls do not change a set already built.
   */
  public static class ActionsBuilder {
    private final Set<String> actions;

    public ActionsBuilder() {
      actions = new HashSet<>();
    }

    public ActionsBuilder addAction(String action) {
      this.actions.add(action);
      return this;
    }

    public ImmutableSet<String> build() {
      return ImmutableSet.copyOf(actions);
    }
  }

  /**
   * An ImmutableSet of string intent actions we're going to listen for. Intents with any other
   * action are reported as unknown.
   */
  protected abstract ImmutableSet<String> declareActions(ActionsBuilder actions);

  protected abstract void prepare(Context context);

  protected abstract void handleIntent(Intent intent);

  protected void logUnknownAction(Intent intent) {
    String message =
        StringUtils.format(
            "Current class: %s. Intent component: %s. Unknown action: \"%s\"",
            this.getClass().getName(), intent.getComponent(), intent.getAction());
    errorReporter.get().logWarning("StaticBroadcastReceiver_UNKNOWN_ACTION", message);
  }

  @SuppressLint({"CatchGeneralException", "ReflectionMethodUse"})
  private void auditOnReceive() {
    Class<? extends StaticBroadcastReceiver> clazz = this.getClass();
    String counter = "onReceive";
    try {
      // Any failure in auditing, and any failure while reporting it, is swallowed so that auditing
      // never stops the broadcast from being handled.
      processAuditor.get().recordCounter(clazz, counter, ProcessAuditor.CounterTypes.WAKEUP);
    } catch (Exception e) {
      try {
        errorReporter
            .get()
            .logError("StaticBroadcastReceiver_PROCESS_AUDITOR_CRASHED", clazz.getName(), e);
      } catch (Exception e1) {
        // Explicit do nothing.
      }
    }
  }

  @Override
  final public void onReceive(Context context, Intent intent) {
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
    processAuditor = InjectorRegistry.getProvider(BindingIds.BindingKeys.PROCESS_AUDITOR, context);
    auditOnReceive();
    // prepare runs before the action check, so it is called for unknown actions too; exceptions
    // from it are not caught here.
    prepare(context);
    String intentAction = intent.getAction();

    // The declared set is rebuilt from a fresh builder on every broadcast. A null action is never
    // contained in an ImmutableSet, so it is treated as unknown.
    ImmutableSet<String> actions = declareActions(new ActionsBuilder());
    if (!actions.contains(intentAction)) {
      logUnknownAction(intent);
      return;
    }

    // Throwables from handleIntent are logged with the receiver class name and not rethrown, so
    // onReceive still returns normally.
    try {
      handleIntent(intent);
    } catch (Throwable e) {
      errorReporter
          .get()
          .logError("StaticBroadcastReceiver_RECEIVER_CRASHED", this.getClass().getName(), e);
    }
  }
}
