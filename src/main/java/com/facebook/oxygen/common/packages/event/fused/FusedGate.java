package com.facebook.oxygen.common.packages.event.fused;

import android.content.Context;
import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;

/**
 * Central authority over if we should dispatch this event. For every event type exactly one
 * receiver source is accepted.
 */
public class FusedGate {

  /**
   * Volatile so that an instance assigned inside the lock is visible to threads that skip the
   * lock.
   */
  private static volatile FusedGate instance;

  public static final FusedGate getInstance(final InjectionContext injector, final Object unused) {
    if (instance == null) {
      synchronized (FusedGate.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(appInjector);
              instance = new FusedGate(appInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            init.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * The kind of receiver an event arrived through. Each fused listener passes its own constant.
   */
  enum Source {
    MANIFEST_RECEIVER,
    REGISTERED_RECEIVER
  }

  enum EventType {
    INSTALLED, UPDATED, DELETED, CHANGED
  }

  private final Provider<Context> context;
  private InjectionContext injectionContext;

  public FusedGate(final InjectionContext injector) {
    this.context =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * On API level N or below, or when the app targets N or below, change events are taken from
   * registered receivers and all other events from manifest receivers. Otherwise deletions are
   * taken from manifest receivers and all other events from registered receivers.
   */
  public boolean shouldDispatch(final Source source, final EventType type) {
    // For every event type, exactly one source returns true. An event that reaches both fused
    // listeners is therefore dispatched once. Example: on API 30 with target 30, INSTALLED passes
    // only from REGISTERED_RECEIVER and DELETED only from MANIFEST_RECEIVER. On API 30 with target
    // 24 (N), INSTALLED passes only from MANIFEST_RECEIVER.
    final int apiLevel = Build.VERSION.SDK_INT;

    // Either condition alone selects the first table. The target SDK is read from the application
    // context on every call.
    if (apiLevel <= Build.VERSION_CODES.N
        || context.get().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.N) {
      if (type == EventType.CHANGED) {
        return source == Source.REGISTERED_RECEIVER;
      }
      return source == Source.MANIFEST_RECEIVER;
    }

    if (type == EventType.DELETED) {
      return source == Source.MANIFEST_RECEIVER;
    }
    return source == Source.REGISTERED_RECEIVER;
  }
}
