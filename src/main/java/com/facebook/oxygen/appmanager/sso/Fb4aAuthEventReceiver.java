/*
 * Static broadcast receiver declared for the single action
 * "com.facebook.appmanager.fb4a.auth.EVENT". It turns each event into one AuthHandler call:
 * onLogin when the boolean extra "employee_loggedin" is true, onLogout otherwise. prepare sets
 * authHandler through the service locator before it is used.
 */
package com.facebook.oxygen.appmanager.sso;

import android.content.Context;
import android.content.Intent;

import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectableComponent;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

/**
 * A receiver that listens to auth events from fb4a.
 */
public class Fb4aAuthEventReceiver extends StaticBroadcastReceiver {
  @Inject
  AuthHandler authHandler;

  void setAuthHandler(AuthHandler authHandler) {
    this.authHandler = authHandler;
  }

  @Override
  protected void prepare(Context context) {
    // Fills authHandler from the ServiceLocator for this context. handleIntent would throw on a
    // null handler.
    injectMembers(Fb4aAuthEventReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    return intentFilterBuilder
        .addAction("com.facebook.appmanager.fb4a.auth.EVENT")
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    // The default is false, so an event missing the extra, or carrying false, is handled as a
    // logout.
    if (intent.getBooleanExtra(
        "employee_loggedin",
        false)) {
      authHandler.onLogin();
    } else {
      authHandler.onLogout();
    }
  }

  private static <T extends InjectableComponent> void injectMembers(Class<T> type, T instance, Context context) {
    injectObject(type, instance, context);
  }

  private static void injectObject(Class type, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    Fb4aAuthEventReceiver instance_ = (Fb4aAuthEventReceiver) instance;
    // The cast holds because injectMembers is only called from prepare with this.
    instance_.setAuthHandler((AuthHandler) AuthHandler.get(injector));
  }
}
