/*
 * Assisted provider that creates a FlowEventLogger for a given FlowParams.
 */
package com.facebook.oxygen.appmanager.ui.landing.analytics;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;

public class FlowEventLoggerProvider extends AbstractAssistedProvider<FlowEventLogger> {
  public FlowEventLoggerProvider(InjectionContext context) {
    super(context);
  }

  /**
   * Pushes this provider as the injection scope so the logger constructor's provider lookups
   * resolve, then pops it in finally, even if construction throws.
   */
  public FlowEventLogger create(FlowParams flowParams) {
    try {
      InjectorRegistry.enterScope(this);
      return new FlowEventLogger(this, flowParams);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
