/*
 * Receives system package broadcasts and forwards them to PackageEventHandler. prepare fills the
 * handler through the injector tied to the receiving context, and handleIntent then uses that
 * field. The self-update action is handled first, without a package name. Every other action needs
 * a package name taken from the intent's data URI. Only ADDED, REPLACED and REMOVED reach the
 * handler: FULLY_REMOVED and CHANGED are registered and pass the name check, but match no branch.
 */
package com.facebook.oxygen.appmanager.common.packages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.debug.log.DebugLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

/**
 * Intercepts system-wide package state-change events and forwards them to
 * {@link PackageEventHandler}.
 */
public class PackageReceiver extends StaticBroadcastReceiver {
  /**
   * Tag passed to every DebugLogger call in this receiver.
   */
  private static final Class<?> logTag = PackageReceiver.class;

  /**
   * Stays null until prepare runs injectMembers, which sets it through setPackageEventHandler.
   */
  @Inject
  PackageEventHandler packageEventHandler;

  /**
   * Must complete before handleIntent, which dereferences packageEventHandler on every dispatched
   * action.
   */
  @Override
  protected void prepare(Context context) {
    inject(PackageReceiver.class, this, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder intentFilterBuilder) {
    // The returned set lists the intent actions this receiver declares; handleIntent branches on
    // the same actions.
    return intentFilterBuilder
        .addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
        .addAction(Intent.ACTION_PACKAGE_ADDED)
        .addAction(Intent.ACTION_PACKAGE_REPLACED)
        .addAction(Intent.ACTION_PACKAGE_REMOVED)
        .addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        .addAction(Intent.ACTION_PACKAGE_CHANGED)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    String intentAction = intent.getAction();
    // ACTION_MY_PACKAGE_REPLACED concerns this app itself, so it returns before the data URI is
    // read and never needs a package name.
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intentAction)) {
      DebugLogger.debug(logTag, "Self-update detected.");
      packageEventHandler.onSelfUpdate();
      return;
    }

    Uri intentDataUri = intent.getData();
    // A package broadcast carries a URI such as "package:com.example.app", and
    // getSchemeSpecificPart yields "com.example.app"; a missing URI leaves the name null.
    String packageName = null != intentDataUri ? intentDataUri.getSchemeSpecificPart() : null;
    // Both a null name and an empty name end the handling here, so none of the handler callbacks
    // run.
    if (StringUtils.isEmpty((CharSequence) packageName)) {
      DebugLogger.debug(logTag, "Dropped %s. No package name is specified.", intent);
      return;
    }

    // Additions and removals with EXTRA_REPLACING set are ignored here.
    boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    // During an app update Android also sends REMOVED and ADDED with EXTRA_REPLACING set,
    // alongside REPLACED, so the update is reported only once, through onPackageUpdated.
    if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction)) {
      if (!isReplacing) {
        DebugLogger.debug(logTag, "Package installed: %s", packageName);
        packageEventHandler.onPackageInstalled(packageName);
      }
    } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction)) {
      DebugLogger.debug(logTag, "Package updated: %s", packageName);
      packageEventHandler.onPackageUpdated(packageName);
    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intentAction)) {
      if (!isReplacing) {
        DebugLogger.debug(logTag, "Package deleted: %s", packageName);
        packageEventHandler.onPackageRemoved(packageName);
      }
    }
  }

  private static <T> void inject(Class<T> clazz, T instance, Context context) {
    injectMembers(clazz, instance, context);
  }

  /**
   * The clazz argument is unused. The instance is cast to PackageReceiver, and its handler is
   * taken from the injector that ServiceLocator returns for the context.
   */
  private static void injectMembers(Class clazz, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);

    PackageReceiver targetInstance = (PackageReceiver) instance;
    targetInstance.setPackageEventHandler(PackageEventHandler.getInstance(injector));
  }

  void setPackageEventHandler(PackageEventHandler packageEventHandler) {
    this.packageEventHandler = packageEventHandler;
  }
}
