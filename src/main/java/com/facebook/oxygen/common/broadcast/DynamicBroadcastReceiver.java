package com.facebook.oxygen.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for dynamically registered receivers. The error reporter is obtained through
 * dependency injection when a broadcast is received. This class provides a set of intents that the
 * receiver is listening to. It only fires handleIntent for those intents that it knows about.
 */
public abstract class DynamicBroadcastReceiver extends BroadcastReceiver {
  /**
   * Filled lazily by getIntentFilters and reused by both register methods and collectActions.
   */
  private ImmutableList<IntentFilter> intentFilters;
  private Provider<ErrorLogger> errorReporter;
  /**
   * Filled lazily by getActions; an action appearing in several filters is stored once.
   */
  private ImmutableSet<String> mActions;
  protected abstract ImmutableList<IntentFilter> createIntentFilters();
  protected abstract void handleIntent(Context context, Intent intent);

  public DynamicBroadcastReceiver() {}

  /**
   * An ImmutableList of the IntentFilters that we'll register the receiver for. The result is
   * cached so the same list is returned if this is called multiple times.
   *
   * @return ImmutableList of IntentFilters
   */
  private ImmutableList<IntentFilter> getIntentFilters() {
    // Locking on this keeps createIntentFilters to a single call when threads race on first use.
    synchronized (this) {
      if (intentFilters == null) {
        intentFilters = createIntentFilters();
        Preconditions.checkNotNull(intentFilters);
      }
    }
    return intentFilters;
  }

  /**
   * An ImmutableSet of string intent actions we're going to listen for, collected from the actions
   * of all intent filters.
   */
  protected ImmutableSet<String> collectActions() {
    List<IntentFilter> filters = this.getIntentFilters();
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (IntentFilter filter : filters) {
      // Actions from every filter go into one set, so an intent matching any filter is treated as
      // known.
      builder.addAll(filter.actionsIterator());
    }
    return builder.build();
  }

  /** Cache of the result of {@link #collectActions}. */
  protected final ImmutableSet<String> getActions() {
    synchronized (this) {
      if (mActions == null) {
        mActions = this.collectActions();
        Preconditions.checkNotNull(mActions);
      }
    }
    return mActions;
  }

  /**
   * Helper method passing in the cached intent filters to be registered against these classes when making
   * a call to registerReceiver.
   * @param context The context to register the receiver with
   */
  public void register(Context context) {
    // One registerReceiver call per filter; the filters are not merged into one.
    Iterator<IntentFilter> iter = this.getIntentFilters().iterator();
    while (iter.hasNext())  {
      context.registerReceiver(this, iter.next());
    }
  }

  /**
   * Helper method passing in the cached intent filters to be registered against these classes when making
   * a call to registerReceiver. This method registers with the given permission and in the given handler.
   * @param context The context to register the receiver with
   * @param permission permission the broadcaster must have
   * @param scheduler Handler to schedule the delivery of the broadcast on
   */
  public void registerWithPermission(Context context, String permission, Handler scheduler) {
    Iterator<IntentFilter> iter = this.getIntentFilters().iterator();
    while (iter.hasNext())  {
      context.registerReceiver(
          this,
          iter.next(),
          permission,
          scheduler);
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Looked up on every broadcast, so logging works without any setup before the first onReceive.
    errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
    String intentAction = intent.getAction();
    // ImmutableSet.contains returns false for null, so an intent without an action is reported as
    // unknown and never handled.
    if (!this.getActions().contains(intentAction)) {
      errorReporter
          .get()
          .logWarning("DynamicBroadcastReceiver_UNKNOWN_ACTION", intent.getAction());
    } else {
      // Throwable is caught so a failing subclass is logged instead of escaping onReceive.
      try {
        handleIntent(context, intent);
      } catch (Throwable e) {
        errorReporter
            .get()
            .logError("DynamicBroadcastReceiver_RECEIVER_CRASHED", this.getClass().getName(), e);
      }
    }
  }
}
