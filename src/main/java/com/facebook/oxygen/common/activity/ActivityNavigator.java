/*
 * Starts activities for callers. One path pins the Intent to the calling app's own package and
 * lets launch failures propagate. The other launches any Intent and turns the listed launch
 * failures into a logged error and a false result. startActivity is the no-options form of
 * tryStartActivity.
 */
package com.facebook.oxygen.common.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Preconditions;

/**
 * Utility for doing navigation between on-device apps/activities.
 */
public class ActivityNavigator {
  private final Provider<ErrorLogger> errorReporter;
  private InjectionContext injectionScope;

  /**
   * Constructs the navigator while the given context is the current InjectorRegistry scope; the
   * finally block exits that scope even if construction throws.
   */
  public static final ActivityNavigator createInstance(InjectionContext context, Object owner) {
    try {
      InjectorRegistry.enterScope(context);
      return new ActivityNavigator(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ActivityNavigator(InjectionContext factory) {
    errorReporter =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    injectionScope = new InjectionContext(0, factory);
  }

  /**
   * Null arguments fail fast with NullPointerException. setPackage limits intent resolution to
   * this app's own package, and launch exceptions are not caught here.
   */
  public void startOwnActivity(Context context, Intent intent) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(intent);
    intent.setPackage(context.getPackageName());
    context.startActivity(intent);
  }

  /**
   * Returns true once startActivity returns. IllegalArgumentException, ActivityNotFoundException
   * and SecurityException are logged with the Intent's string form and yield false; any other
   * exception propagates. options may be null.
   */
  public boolean tryStartActivity(Context context, Intent intent, Bundle options) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(intent);
    try {
      context.startActivity(intent, options);
      return true;
    } catch (IllegalArgumentException | ActivityNotFoundException | SecurityException e) {
      errorReporter.get().logError(
          "Navigation_EXTERNAL_ACTIVITY",
          intent.toString(),
          e);
      return false;
    }
  }

  /**
   * Same as tryStartActivity with null options, so a missing target returns false rather than
   * throwing.
   */
  public boolean startActivity(Context context, Intent intent) {
    return tryStartActivity(context, intent, null);
  }
}
